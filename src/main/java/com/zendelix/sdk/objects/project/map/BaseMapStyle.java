/*
 * Reads a base map style's name from JSON into an enum.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A style of a base map.
 */
public class BaseMapStyle {

  /**
   * The name of a base map style.
   */
  public enum Name {
    /**
     * The lower-case JSON names "summer" and "winter" map to these constants.
     */
    @JsonProperty("summer")
    SUMMER,
    @JsonProperty("winter")
    WINTER
  }

  /**
   * Set once in the constructor and never replaced, so the style is immutable.
   */
  private final Name mName;

  @JsonCreator
  public BaseMapStyle(@JsonProperty("name") Name name) {
    mName = name;
  }

  /**
   * The name of this style.
   *
   * @return the style's name or {@code null} if it is unknown
   */
  public Name getStyleName() {
    return mName;
  }
}
