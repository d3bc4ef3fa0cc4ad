package com.zendelix.sdk.objects

/**
 * A geographic position in degrees, with the altitude in meters when known.
 */
data class ApiLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
)
