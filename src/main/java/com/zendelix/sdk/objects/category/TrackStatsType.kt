/*
 * Names the values a track recorder slot can show and reads them from JSON by name, falling back
 * to UNKNOWN so an unrecognised name never fails reading.
 */
package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonCreator

/** A value the track recorder can show in one of its slots. */
enum class TrackStatsType {
    DURATION, DISTANCE, SPEED, AVERAGE_SPEED, ASCENT, DESCENT, ALTITUDE, UNKNOWN;

    companion object {
        /** The type named [name] (case ignored); UNKNOWN for a name the app doesn't know. */
        @JvmStatic
        @JsonCreator
        fun from(name: String): TrackStatsType = entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: UNKNOWN
    }
}
