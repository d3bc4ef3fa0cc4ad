/*
 * The shared view of every detailed OOI type: its images, texts, coordinates and winter flag, plus
 * a visitor-style apply() and a way back to a plain short form that carries the id.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;

import java.util.List;

/**
 * The full form of an OOI.
 */
public interface OoiDetailed {

  List<Image> getImages();

  Texts getTexts();

  List<CoordinatesItem> getCoordinates();

  boolean isWinter();

  /**
   * Calls the action's handler for the concrete type of this OOI.
   *
   * @param action the action
   */
  void apply(OoiDetailedAction action);

  /**
   * The short form of this OOI.
   *
   * @return the snippet
   */
  IdObject asSnippet();
}
