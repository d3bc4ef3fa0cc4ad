/*
 * A GeoJSON line, made through its builder, whose positions are the built list in order.
 */
package com.zendelix.sdk.objects.geojson

import com.zendelix.sdk.objects.ApiLocation

class LineString private constructor(private val coordinates: List<ApiLocation>) : GeoJson() {

    override fun joinedCoordinates() = coordinates

    fun asFeature() = GeoJsonFeature(this)

    class Builder internal constructor() {
        private var coordinates: List<ApiLocation> = emptyList()

        // Copies the list so the caller's later changes don't reach the line.
        fun coordinates(coordinates: List<ApiLocation>) = apply { this.coordinates = coordinates.toList() }

        fun build() = LineString(coordinates)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
