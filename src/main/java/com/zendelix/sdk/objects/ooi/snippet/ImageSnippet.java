package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The short form of an image.
 */
@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends IdObject {

  private final OoiType mType;

  /**
   * The type of this OOI.
   *
   * @return type
   */
  public OoiType getType() {
    return mType;
  }

  /**
   * The base of the builders of images and image snippets.
   */
  public abstract static class ImageBaseBuilder<B extends ImageBaseBuilder<B, T>, T extends ImageSnippet>
      extends BaseBuilder<B, T> {

    private OoiType mType;

    public ImageBaseBuilder() {
    }

    public ImageBaseBuilder(ImageSnippet original) {
      super(original);

      mType = original.mType;
    }

    @JsonProperty("type")
    public B type(OoiType type) {
      mType = type;
      return self();
    }
  }

  public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet> {

    public Builder() {
      type(OoiType.IMAGE);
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

  protected ImageSnippet(ImageBaseBuilder<?, ?> builder) {
    super(builder);

    mType = builder.mType;
  }

  @Override
  public ImageBaseBuilder<?, ?> newBuilder() {
    return new Builder(this);
  }
}
