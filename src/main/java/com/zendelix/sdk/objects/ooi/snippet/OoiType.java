/*
 * Lists OOI types; each constant reads from and writes to the lower-case JSON name that mRawValue
 * also holds.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type of an OOI.
 */
public enum OoiType {
  @JsonProperty("facility")
  FACILITY("facility"),
  @JsonProperty("image")
  IMAGE("image"),
  @JsonProperty("task")
  TASK("task");
  public final String mRawValue;

  OoiType(String rawValue) {
    mRawValue = rawValue;
  }
}
