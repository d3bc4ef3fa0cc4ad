/*
 * The setters every detailed-OOI builder shares; the self-typed B lets each call return the
 * concrete builder for chaining, and build() gives the matching detailed type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;

import java.util.List;

/**
 * The builder of a detailed OOI.
 */
public interface OoiDetailedBuilder<B extends OoiDetailedBuilder<B, T>, T extends OoiDetailed> {

  B images(List<Image> images);

  B texts(Texts texts);

  B coordinates(List<CoordinatesItem> coordinates);

  B isWinter(boolean isWinter);

  /**
   * Adds the image as is, with no id check.
   */
  B addImage(Image image);

  /**
   * Adds an image.
   *
   * @param image the image
   * @param preventDuplicatesById whether an image whose id is already there is left out
   * @return this builder
   */
  B addImage(Image image, boolean preventDuplicatesById);

  B removeImage(Image image);

  T build();
}
