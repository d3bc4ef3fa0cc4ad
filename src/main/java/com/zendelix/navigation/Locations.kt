/*
 * Converts the SDK's ApiLocation to Android's Location, moves a Location while keeping its other
 * readings, and gives its bearing through RouteMatching.trueNorthBearing.
 */
package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation

/**
 * Only the position is set, plus the altitude when there is one; time, speed and the other
 * readings stay unset.
 */
fun ApiLocation.asLocation(): Location = Location("").also { location ->
    location.latitude = latitude
    location.longitude = longitude
    altitude?.let { location.altitude = it }
}

/**
 * This location (time, speed, accuracy, bearing ...) moved to the given position.
 */
fun Location.copy(latitude: Double, longitude: Double, altitude: Double?): Location = Location(this).also { location ->
    location.latitude = latitude
    location.longitude = longitude
    // A null altitude removes the copied altitude instead of keeping the old value.
    if (altitude != null) location.altitude = altitude else location.removeAltitude()
}

/**
 * The bearing (degrees east of true north) in the range [-180, 180].
 */
fun Location.getTrueNorthBearing(): Float = RouteMatching.trueNorthBearing(bearing)
