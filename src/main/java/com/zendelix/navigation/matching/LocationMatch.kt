/*
 * Holds what RouteMatching made of one location: the matched part and point, the distance to them,
 * and the times since the user has been on the route, off it or heading the wrong way. The derived
 * flags are computed once, at construction, and onRoute reads the wall clock at that moment. A
 * match must therefore be rebuilt, e.g. through copy, before it reflects the time that has passed.
 * isMatch compares the distance with the radius that RouteMatching gives for the matched point,
 * the way type and the input type.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType

/**
 * A location matched onto a route by [RouteMatching.matchLocation].
 *
 * With a matched feature, [onRoute] and [wrongDirection] follow from the times since when the
 * location has been matched or heading the wrong way; without one, the given flags carry forward.
 */
class LocationMatch(
    val featureIndex: Int?,
    val locationIndex: Int?,
    val distance: Float,
    val location: Location,
    val matchedLocation: Location,
    val wasEverOnRouteBefore: Boolean,
    onRoute: Boolean,
    wrongDirection: Boolean,
    val wayType: WayType,
    val inputType: InputType?,
    val onRouteSinceMillis: Long? = null,
    val offRouteSinceMillis: Long? = null,
    val wrongDirectionSinceMillis: Long? = null,
    val matchedFeatures: List<GeoJsonFeature> = emptyList(),
) {
    /** The matched route point lies within the matching radius of the location. */
    val isMatch = featureIndex != null && locationIndex != null &&
        distance <= RouteMatching.distanceToMatchOnRoute(matchedLocation, wayType, inputType)

    /** On route once matched for [ON_ROUTE_AFTER_MILLIS]; off route as soon as not matched. */
    val onRoute = if (featureIndex == null) onRoute else isMatch && onRouteSinceMillis != null &&
        System.currentTimeMillis() - onRouteSinceMillis >= ON_ROUTE_AFTER_MILLIS

    /**
     * With a part matched, the mere presence of a start time means wrong direction; no minimum
     * duration applies.
     */
    val wrongDirection = if (featureIndex == null) wrongDirection else wrongDirectionSinceMillis != null

    /** The location as measured, and its distance to the matched route point, as navigation reads them. */
    val rawLocation get() = location
    val distanceToRoute get() = distance

    /**
     * The current onRoute and wrongDirection are passed as the carried flags, and the constructor
     * computes isMatch and both flags anew, onRoute against the current clock.
     */
    fun copy(
        onRouteSinceMillis: Long? = this.onRouteSinceMillis,
        offRouteSinceMillis: Long? = this.offRouteSinceMillis,
        wrongDirectionSinceMillis: Long? = this.wrongDirectionSinceMillis,
        matchedFeatures: List<GeoJsonFeature> = this.matchedFeatures,
    ) = LocationMatch(
        featureIndex, locationIndex, distance, location, matchedLocation, wasEverOnRouteBefore, onRoute, wrongDirection,
        wayType, inputType, onRouteSinceMillis, offRouteSinceMillis, wrongDirectionSinceMillis, matchedFeatures,
    )

    /**
     * With onRouteSinceMillis 3000 ms ago onRoute is still false; at 6000 ms ago it is true, as
     * long as the match holds.
     */
    companion object {
        /** RouteMatching backdates the first match ever by this much, so it is on route at once. */
        private const val ON_ROUTE_AFTER_MILLIS = 5000L
    }
}
