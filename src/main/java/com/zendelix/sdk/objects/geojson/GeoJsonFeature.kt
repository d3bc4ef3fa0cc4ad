/*
 * Wraps one geometry with its JSON properties; its positions are the geometry's, or none when the
 * geometry is null.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.sdk.objects.ApiLocation

class GeoJsonFeature(
    val geometry: GeoJson?,
    val properties: JsonNode = JsonNodeFactory.instance.objectNode(),
) : GeoJson() {
    override fun joinedCoordinates(): List<ApiLocation> = geometry?.joinedCoordinates() ?: emptyList()
}
