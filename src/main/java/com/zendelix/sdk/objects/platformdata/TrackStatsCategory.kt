/*
 * A titled group of recorder values read from JSON.
 */
package com.zendelix.sdk.objects.platformdata

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** A group of the values the track recorder can show, e.g. the ones about time. */
class TrackStatsCategory @JsonCreator constructor(
    @JsonProperty("title") val title: String?,
    @JsonProperty("children") children: List<TrackStatsEntry>?,
) {
    /**
     * A missing or null children list reads as empty, so callers never see null.
     */
    val children: List<TrackStatsEntry> = children.orEmpty()
}
