package com.zendelix.sdk.objects.geojson

import com.zendelix.sdk.objects.ApiLocation

class GeoJsonFeatureCollection private constructor(val features: List<GeoJsonFeature>) : GeoJson() {

    override fun joinedCoordinates(): List<ApiLocation> = features.flatMap { it.joinedCoordinates() }

    class Builder internal constructor() {
        private var features: List<GeoJsonFeature> = emptyList()

        fun features(features: List<GeoJsonFeature>) = apply { this.features = features.toList() }

        fun build() = GeoJsonFeatureCollection(features)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
