/*
 * Visitor over detailed OOIs, with a handler for images only.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * An action on a detailed OOI, with one handler for each type. See {@link OoiDetailed#apply}.
 */
public interface OoiDetailedAction {

  void handle(Image image);
}
