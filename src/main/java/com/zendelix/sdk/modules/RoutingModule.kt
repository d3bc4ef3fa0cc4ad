/*
 * Maps the API's raw source strings to RoutingSource by exact, case-sensitive match; for example
 * "osm" gives OSM, while "OSM" or an unknown value gives null.
 */
package com.zendelix.sdk.modules

/**
 * Holds the types of the routing (Navigation API) requests.
 */
object RoutingModule {

    /**
     * The networks a route may be calculated on.
     */
    enum class RoutingSource(@JvmField val mRawValue: String) {
        /** The OpenStreetMap road and path network. */
        OSM("osm"),
        /** The tours of the project. */
        TOURS("tours");

        companion object {
            /**
             * Null for a raw value no source has.
             */
            @JvmStatic
            fun from(raw: String): RoutingSource? = values().firstOrNull { it.mRawValue == raw }
        }
    }
}
