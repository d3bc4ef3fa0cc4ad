/*
 * Holds a project's base maps as read from JSON, stored as an unmodifiable list.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The maps of a project, as the API gives them to the user who asks.
 */
public class MapConfiguration {

  /**
   * Never null: safeCopy turns a missing list into an empty one.
   */
  private final List<BaseMap> mBaseMaps;

  @JsonCreator
  public MapConfiguration(@JsonProperty("baseMaps") List<BaseMap> baseMaps) {
    // Maps that are not valid read as null and are left out.
    mBaseMaps = CollectionUtils.safeCopy(baseMaps);
  }

  /**
   * Returns the stored list, which can't be modified.
   */
  public List<BaseMap> getBaseMaps() {
    return mBaseMaps;
  }
}
