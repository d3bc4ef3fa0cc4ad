/*
 * Reads a part's input type by name; unlike TrackStatsType, an unknown name gives null rather than
 * a fallback value.
 */
package com.zendelix.sdk.objects.geojson.edit

/**
 * How a route part was entered, as in a feature's "inputType" property.
 */
enum class InputType {
    MANUAL;

    companion object {
        /**
         * The input type named [raw] (case ignored), or null if none is.
         */
        @JvmStatic
        fun from(raw: String): InputType? = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }
}
