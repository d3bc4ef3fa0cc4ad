/*
 * Holds features in order and reads them from a GeoJSON string: fromJson builds a LineString or
 * Point for each geometry it knows and wraps it in a feature, keeping one feature per input entry
 * even when its geometry can't be read.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

class GeoJsonFeatureCollection private constructor(val features: List<GeoJsonFeature>) : GeoJson() {

    override fun joinedCoordinates(): List<ApiLocation> = features.flatMap { it.joinedCoordinates() }

    class Builder internal constructor() {
        private var features: List<GeoJsonFeature> = emptyList()

        /**
         * Copies the list, so later changes to the caller's list don't reach the collection.
         */
        fun features(features: List<GeoJsonFeature>) = apply { this.features = features.toList() }

        fun build() = GeoJsonFeatureCollection(features)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        /**
         * Reads a GeoJSON FeatureCollection of LineString and Point features, positions as
         * [longitude, latitude, altitude?].
         */
        @JvmStatic
        fun fromJson(json: String): GeoJsonFeatureCollection = builder().features(
            ObjectMappers.getSharedValidatingMapper().readTree(json).path("features").map { feature ->
                val coordinates = feature.path("geometry").path("coordinates")
                // Any other geometry type, or a missing one, gives a feature with a null geometry
                // that adds no positions.
                val geometry = when (feature.path("geometry").path("type").asText()) {
                    "LineString" -> LineString.builder().coordinates(coordinates.map(::location)).build()
                    "Point" -> Point.builder().coordinates(location(coordinates)).build()
                    else -> null
                }
                // Properties that are missing or not a JSON object become an empty object node.
                GeoJsonFeature(geometry, feature.path("properties").takeIf { it.isObject } ?: JsonNodeFactory.instance.objectNode())
            }
        ).build()

        /**
         * The second entry goes first: [11.5, 47.2, 800] becomes ApiLocation(47.2, 11.5, 800.0),
         * and a two-entry position gives a null altitude.
         */
        private fun location(position: JsonNode) =
            ApiLocation(position[1].asDouble(), position[0].asDouble(), position[2]?.asDouble())
    }
}
