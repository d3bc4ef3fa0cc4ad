/*
 * A single GeoJSON position made through its builder; it reports that one position as its list.
 */
package com.zendelix.sdk.objects.geojson

import com.zendelix.sdk.objects.ApiLocation

class Point private constructor(private val coordinates: ApiLocation) : GeoJson() {

    override fun joinedCoordinates() = listOf(coordinates)

    fun asFeature() = GeoJsonFeature(this)

    class Builder internal constructor() {
        // Calling build() before coordinates() throws, because the lateinit field is still unset.
        private lateinit var coordinates: ApiLocation

        fun coordinates(coordinates: ApiLocation) = apply { this.coordinates = coordinates }

        fun build() = Point(coordinates)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
