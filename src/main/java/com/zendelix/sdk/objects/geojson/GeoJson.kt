package com.zendelix.sdk.objects.geojson

import com.zendelix.sdk.objects.ApiLocation

/**
 * Base of the GeoJSON objects.
 */
abstract class GeoJson {
    /**
     * All positions of this object in order, the ones of nested objects concatenated.
     */
    abstract fun joinedCoordinates(): List<ApiLocation>
}
