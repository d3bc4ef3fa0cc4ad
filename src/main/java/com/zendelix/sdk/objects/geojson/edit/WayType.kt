/*
 * Lists the way kinds a route part can run on; from() ignores case and gives null, not UNKNOWN,
 * for a name it lacks.
 */
package com.zendelix.sdk.objects.geojson.edit

/**
 * The kind of way a route part runs on, as in a feature's "waytype" property.
 */
enum class WayType {
    ASPHALT, STREET, LIFT, GRAVEL, WAY, PATH, FERRATA, CARRY, MOUNTAINEERING, FERRY, UNKNOWN, CHAIN, WITHOUT_WAY;

    companion object {
        /**
         * The way type named [raw] (case ignored), or null if none is.
         */
        @JvmStatic
        fun from(raw: String): WayType? = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }
}
