/*
 * The short form of an image: its roles, its optional video and its author, on top of what an OOI
 * snippet holds. Jackson builds it through Builder; ImageBaseBuilder holds the fields and is
 * generic so builders of subclasses can reuse the setters and still chain their own type through
 * self(). The constructor takes over the builder's state, turning the relations list into an
 * unmodifiable copy without nulls.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The short form of an image.
 */
@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends OoiSnippet {

  /**
   * A role the image has for the OOI that shows it.
   */
  public enum Relation {
    /**
     * The JSON value "isBackground" reads as this constant.
     */
    @JsonProperty("isBackground")
    IS_BACKGROUND
  }

  /**
   * The video an image stands for.
   */
  public static class VideoInfo {

    private final String mYoutubeId;

    @JsonCreator
    public VideoInfo(@JsonProperty("youtubeId") String youtubeId) {
      mYoutubeId = youtubeId;
    }

    /**
     * The YouTube id of the video.
     *
     * @return the YouTube id or {@code null}
     */
    public String getYoutubeId() {
      return mYoutubeId;
    }
  }

  /**
   * Never null after construction; a missing list becomes empty, so hasRelation() then returns
   * false.
   */
  private final List<Relation> mRelations;
  private final VideoInfo mVideoInfo;
  private final String mAuthor;

  /**
   * Who made the image.
   *
   * @return the author or {@code null}
   */
  public String getAuthor() {
    return mAuthor;
  }

  /**
   * Whether the image has the given relation.
   *
   * @param relation the relation
   * @return {@code true} if the image has it
   */
  public boolean hasRelation(Relation relation) {
    return mRelations.contains(relation);
  }

  /**
   * The video this image stands for.
   *
   * @return the video info or {@code null} for a plain image
   */
  public VideoInfo getVideoInfo() {
    return mVideoInfo;
  }

  /**
   * The base of the builders of images and image snippets.
   */
  public abstract static class ImageBaseBuilder<B extends ImageBaseBuilder<B, T>, T extends ImageSnippet>
      extends BaseBuilder<B, T> {

    private List<Relation> mRelations;
    private VideoInfo mVideoInfo;
    private String mAuthor;

    public ImageBaseBuilder() {
    }

    /**
     * Starts from the original's values by reference; building copies the relations again.
     */
    public ImageBaseBuilder(ImageSnippet original) {
      super(original);

      mRelations = original.mRelations;
      mVideoInfo = original.mVideoInfo;
      mAuthor = original.mAuthor;
    }

    /**
     * Takes the OOI type, which an image snippet does not keep.
     */
    public B type(OoiType type) {
      // The type is ignored and the builder returned unchanged, so a chain that passes a type
      // still works.
      return self();
    }

    @JsonProperty("relations")
    public B relations(List<Relation> relations) {
      mRelations = relations;
      return self();
    }

    @JsonProperty("videoInfo")
    public B videoInfo(VideoInfo videoInfo) {
      mVideoInfo = videoInfo;
      return self();
    }

    @JsonProperty("author")
    public B author(String author) {
      mAuthor = author;
      return self();
    }
  }

  /**
   * The concrete builder; self() returns this so the inherited setters chain as Builder.
   */
  public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet> {

    public Builder() {
    }

    public Builder(ImageSnippet original) {
      super(original);
    }

    @Override
    public ImageSnippet build() {
      return new ImageSnippet(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  /**
   * Protected so subclasses built by ImageBaseBuilder share this setup. safeCopy drops nulls:
   * relations [IS_BACKGROUND, null] keep only IS_BACKGROUND, and a null list becomes empty.
   */
  protected ImageSnippet(ImageBaseBuilder<?, ?> builder) {
    super(builder);

    mRelations = CollectionUtils.safeCopy(builder.mRelations);
    mVideoInfo = builder.mVideoInfo;
    mAuthor = builder.mAuthor;
  }
}
