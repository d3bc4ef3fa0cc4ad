/*
 * A detailed OOI for a recorded track, read by Jackson through Builder. The builder keeps a
 * mutable image list so images can be added, replaced by id or removed, while building freezes
 * every list into an unmodifiable copy without nulls. newBuilder() starts from this track's
 * values, so a change goes through the builder and yields a new Track.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded track: its texts, images and coordinates.
 */
@JsonDeserialize(builder = Track.Builder.class)
public class Track extends IdObject implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final boolean mIsWinter;

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  @Override
  public boolean isWinter() {
    return mIsWinter;
  }

  /**
   * Hands each of the track's images to the action.
   */
  @Override
  public void apply(OoiDetailedAction action) {
    // The action is passed to each image in list order, not applied to the track itself; with no
    // images it goes unused.
    for (Image image : mImages) {
      image.apply(action);
    }
  }

  @Override
  public IdObject asSnippet() {
    // A plain IdObject made by IdObject's copy builder, not an OOI snippet subclass.
    return new IdObject.Builder(this).build();
  }

  public static final class Builder extends BaseBuilder<Builder, Track> implements OoiDetailedBuilder<Builder, Track> {

    /**
     * Starts as an empty mutable list so addImage works on a fresh builder.
     */
    private List<Image> mImages = new ArrayList<>();
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private boolean mIsWinter;

    public Builder() {
    }

    public Builder(Track original) {
      super(original);
      // A fresh ArrayList, since the original's list is unmodifiable and adding to it would throw.
      mImages = new ArrayList<>(original.mImages);
      mTexts = original.mTexts;
      mCoordinates = original.mCoordinates;
      mIsWinter = original.mIsWinter;
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Nulls are dropped, then the copy is wrapped in a new ArrayList so it stays mutable.
      mImages = new ArrayList<>(CollectionUtils.safeCopy(images));
      return self();
    }

    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      mTexts = texts;
      return self();
    }

    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      mCoordinates = coordinates;
      return self();
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean isWinter) {
      mIsWinter = isWinter;
      return self();
    }

    @Override
    public Builder addImage(Image image) {
      return addImage(image, false);
    }

    @Override
    public Builder addImage(Image image, boolean preventDuplicatesById) {
      // Replacing moves the image to the end: [A(id 1), B(id 2)] plus A2 with id 1 gives [B, A2].
      if (preventDuplicatesById) {
        removeImage(image);
      }
      mImages.add(image);
      return self();
    }

    @Override
    public Builder removeImage(Image image) {
      // Images without an id are never removed, and an image with a null id removes nothing.
      mImages.removeIf(it -> it.getId() != null && it.getId().equals(image.getId()));
      return self();
    }

    @Override
    public Track build() {
      return new Track(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  private Track(Builder builder) {
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    // A null list becomes empty.
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mIsWinter = builder.mIsWinter;
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }
}
