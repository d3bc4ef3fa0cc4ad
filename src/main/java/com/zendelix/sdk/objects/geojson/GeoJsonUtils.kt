/*
 * Measures a GeoJSON object's path length.
 */
package com.zendelix.sdk.objects.geojson

import android.location.Location

object GeoJsonUtils {
    /**
     * Length in meters of the line through the object's positions, in order.
     */
    @JvmStatic
    fun length(geoJson: GeoJson): Double {
        // One reused buffer; distanceBetween writes each distance in meters into its first slot.
        // Fewer than two positions give 0.
        val result = FloatArray(1)
        return geoJson.joinedCoordinates().zipWithNext().sumOf { (a, b) ->
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
            result[0].toDouble()
        }
    }
}
