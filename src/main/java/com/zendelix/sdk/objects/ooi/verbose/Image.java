/*
 * Models a detailed image object: the snippet fields come from ImageSnippet and its base builder,
 * and this class adds texts, coordinates and a download URL. Objects are built through the nested
 * Builder, which Jackson also uses for deserialization, and newBuilder() copies an existing image
 * back into a builder. The images and isWinter properties are not kept: their builder setters and
 * adders only print a message to standard error and return the builder, while getImages() returns
 * an empty list and isWinter() returns false.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Image.Builder.class)
public class Image extends ImageSnippet implements OoiDetailed {

  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final String mDownloadUrl;

  @JsonIgnore
  @Override
  public List<Image> getImages() {
    // A new list is created on each call and is not stored, so adding to it does not change this
    // image.
    return new ArrayList<>();
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * The download URL of the image.
   *
   * @return the download URL or {@code null}
   */
  public String getDownloadUrl() {
    return mDownloadUrl;
  }

  /**
   * Images are never winter objects.
   *
   * @return always {@code false}
   */
  @Override
  @JsonIgnore
  public boolean isWinter() {
    return false;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // Passes this object to the action so it is handled as an Image.
    action.handle(this);
  }

  @Override
  public ImageSnippet asSnippet() {
    // Builds a plain ImageSnippet from this image through the snippet builder's copy constructor.
    return new ImageSnippet.Builder(this).build();
  }

  public static final class Builder extends ImageBaseBuilder<Builder, Image> implements OoiDetailedBuilder<Builder, Image> {

    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private String mDownloadUrl;

    public Builder() {
      // Every builder made this way starts with type IMAGE, so JSON without a type still yields an
      // image.
      type(OoiType.IMAGE);
    }

    public Builder(Image original) {
      super(original);

      mTexts = original.mTexts;
      // The coordinates list goes through CollectionUtils.safeCopy here and again in the Image
      // constructor, since coordinates() stores the given list as is.
      mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);

      mDownloadUrl = original.mDownloadUrl;
    }

    public Builder(ImageSnippet original) {
      // Only the snippet fields are copied; texts, coordinates and downloadUrl stay unset until
      // their setters are called.
      super(original);
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Kept for the OoiDetailedBuilder interface and for JSON input, but the value is dropped.
      System.err.println("This type does not support the images property");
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
      System.err.println("This type does not support the isWinter property");
      return self();
    }

    @JsonProperty("downloadUrl")
    public Builder downloadUrl(String downloadUrl) {
      mDownloadUrl = downloadUrl;
      return self();
    }

    // Convenience adders

    @Override
    public Builder addImage(Image image) {
      // Delegates with duplicate prevention on; both overloads ignore the image.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean preventDuplicatesById) {
      System.err.println("This type does not support the images property");
      return self();
    }

    @Override
    public Builder removeImage(Image image) {
      System.err.println("This type does not support the images property");
      return self();
    }

    @Override
    public Image build() {
      return new Image(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

  private Image(Builder builder) {
    super(builder);

    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);

    mDownloadUrl = builder.mDownloadUrl;
  }

  /**
   * Creates a new Image.Builder to be able to build Image objects.
   *
   * @return The Builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

}
