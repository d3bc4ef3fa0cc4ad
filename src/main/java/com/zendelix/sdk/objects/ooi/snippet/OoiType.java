package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type of an OOI.
 */
public enum OoiType {
  @JsonProperty("image")
  IMAGE,
  @JsonProperty("facility")
  FACILITY,
  @JsonProperty("task")
  TASK
}
