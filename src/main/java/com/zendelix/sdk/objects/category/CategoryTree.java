/*
 * Reads a category and, recursively, its sub-categories from JSON through Builder, whose inherited
 * id() receives the "id" field. The constructor hands the builder to IdObject for the id and then
 * takes the remaining fields. children go through CollectionUtils.safeCopy, while trackStatsTypes
 * is kept as given.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A category of tracks and tours, with its sub-categories and the values the track recorder shows
 * for it by default.
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends IdObject {

  private final String mTitle;
  private final List<CategoryTree> mChildren;
  private final List<TrackStatsType> mTrackStatsTypes;

  public String getTitle() {
    return mTitle;
  }

  public List<CategoryTree> getChildren() {
    return mChildren;
  }

  /**
   * The default value for each slot of the track recorder; null when the category gives none.
   *
   * @return trackStatsTypes
   */
  public List<TrackStatsType> getTrackStatsTypes() {
    return mTrackStatsTypes;
  }

  public static final class Builder extends BaseBuilder<Builder, CategoryTree> {

    /**
     * The fields start null, so a JSON field that is missing leaves title and trackStatsTypes
     * null.
     */
    private String mTitle;
    private List<CategoryTree> mChildren;
    private List<TrackStatsType> mTrackStatsTypes;

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return self();
    }

    @JsonProperty("children")
    public Builder children(List<CategoryTree> children) {
      mChildren = children;
      return self();
    }

    @JsonProperty("trackStatsTypes")
    public Builder trackStatsTypes(List<TrackStatsType> trackStatsTypes) {
      mTrackStatsTypes = trackStatsTypes;
      return self();
    }

    @Override
    public CategoryTree build() {
      return new CategoryTree(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  private CategoryTree(Builder builder) {
    // super must run first in Java; it takes the id from the shared BaseBuilder.
    super(builder);
    mTitle = builder.mTitle;
    mChildren = CollectionUtils.safeCopy(builder.mChildren);
    mTrackStatsTypes = builder.mTrackStatsTypes;
  }
}
