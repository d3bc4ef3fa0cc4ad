/*
 * Built from one LocationMatch on a GeoJSON route, it works out how far the matched point is from
 * each crossing and from the route's end, and which crossing comes next for a channel. Crossings
 * are collected once, in route order, from the parts whose "crossing"."announcement" is an object,
 * so the first one past the current part is the nearest ahead. Every distance comes from
 * distanceAlongRoute, and the at/before checks place a crossing's distance in 0–30 m or 30–150 m.
 * Off-route time and the bearing to the route come from the same match.
 */
package com.zendelix.navigation

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.navigation.OutputChannel
import kotlin.math.abs
import kotlin.math.max

/**
 * Where the user stands on a route after one location, and the route's crossings as seen from
 * there. A crossing starts a route part: its feature's "crossing" property holds the
 * announcement, spoken ("speech": before, at and after the crossing) and shown ("sign": text and
 * type).
 */
class RouteCourse internal constructor(
    val route: GeoJsonFeatureCollection,
    val locationMatch: LocationMatch,
    val previousMatchWasOnRoute: Boolean,
    val previousMatchWasWrongDirection: Boolean,
) {
    /**
     * Each text may be null on its own; a speech object without any texts still counts as a speech
     * announcement.
     */
    class Speech(val beforeCrossing: String?, val atCrossing: String?, val afterCrossing: String?)
    class Sign(val text: String?, val type: String?)
    /**
     * speech or sign is null when the announcement holds no object under that key.
     */
    class Announcement(val speech: Speech?, val sign: Sign?)
    class Crossing(val announcement: Announcement)

    /** The crossing at the start of route part [featureIndex], [distance] meters along the route away. */
    class RouteCrossing(val featureIndex: Int, val distance: Float, val crossing: Crossing)

    /**
     * Taken from the match, whose onRoute turns true only after a lasting match.
     */
    val onRoute get() = locationMatch.onRoute
    val wasEverOnRouteBefore get() = locationMatch.wasEverOnRouteBefore
    val wrongDirection get() = locationMatch.wrongDirection

    /** How long the user has been off the route as of this location's time; 0 on the route. */
    val offRouteMillis: Long = if (onRoute) 0 else locationMatch.offRouteSinceMillis?.let { max(0, locationMatch.location.time - it) } ?: 0

    /** Meters along the route from the matched point to the route's end. */
    val remainingDistance: Double get() = distanceAlongRoute(route.features.size)

    /** The bearing in degrees from the user to the closest route point; null when there. */
    val directionToRoute: Float? = if (locationMatch.distance > 0f) locationMatch.location.bearingTo(locationMatch.matchedLocation) else null

    /**
     * Computed once per instance as pairs of part index and crossing, in ascending index order.
     */
    private val crossings: List<Pair<Int, Crossing>> = route.features.mapIndexedNotNull { index, feature -> crossingOf(feature)?.let { index to it } }

    /** The crossing of the route's start (its first part); null when the route starts without one. */
    val startCrossing: RouteCrossing? get() = crossings.firstOrNull { it.first == 0 }?.let(::routeCrossing)

    /** The next crossing ahead with an announcement for [channel]. */
    fun nextCrossing(channel: OutputChannel): RouteCrossing? {
        // Without a matched part there is no "ahead", so there is no next crossing either.
        val here = locationMatch.featureIndex ?: return null
        // The index must be strictly greater, because the crossing at the start of the current
        // part already lies behind. Any channel other than SPEECH asks for a sign.
        return crossings.firstOrNull { (index, crossing) ->
            index > here && (if (channel == OutputChannel.SPEECH) crossing.announcement.speech else crossing.announcement.sign) != null
        }?.let(::routeCrossing)
    }

    /** About how long until the user reaches [crossing] at the current speed; null without one. */
    fun approximatedMillisTo(crossing: RouteCrossing): Long? {
        val location = locationMatch.location
        // A location without speed, or slower than 0.5 m/s, gives null instead of an estimate that
        // grows without bound.
        if (!location.hasSpeed() || location.speed < MIN_SPEED) return null
        // Distance divided by speed gives seconds, times 1000 gives milliseconds: 120 m at 4 m/s
        // gives 30,000 ms.
        return (crossing.distance / location.speed * 1000).toLong()
    }

    fun shouldAnnounceAtCrossing(crossing: RouteCrossing) = crossing.distance <= AT_CROSSING_METERS

    /**
     * Above 30 m and up to 150 m inclusive, so this window never overlaps the at-crossing one: 100
     * m is before, and 160 m is neither.
     */
    fun shouldAnnounceBeforeCrossing(crossing: RouteCrossing) = crossing.distance > AT_CROSSING_METERS && crossing.distance <= BEFORE_CROSSING_METERS

    /**
     * The distance is measured once, when the crossing is wrapped.
     */
    private fun routeCrossing(crossing: Pair<Int, Crossing>) = RouteCrossing(crossing.first, distanceAlongRoute(crossing.first).toFloat(), crossing.second)

    /**
     * Meters along the route from the matched point to the first point of part [featureIndex]
     * (the route's end for the number of parts); straight to it when it lies behind.
     */
    private fun distanceAlongRoute(featureIndex: Int): Double {
        // Without a matched part or point, the walk starts at part 0, point 0.
        val here = locationMatch.featureIndex ?: 0
        val hereIndex = locationMatch.locationIndex ?: 0
        // A part at or behind the current one, including the current part itself, is measured in a
        // straight line from the matched point to its first coordinate. A part without coordinates
        // gives 0.
        if (featureIndex <= here) {
            val target = route.features[featureIndex].joinedCoordinates().firstOrNull() ?: return 0.0
            return locationMatch.matchedLocation.distanceTo(target.asLocation()).toDouble()
        }
        // The current part's points as Locations, indexed by locationIndex.
        val coordinates = route.features[here].joinedCoordinates().map { it.asLocation() }
        val matched = locationMatch.matchedLocation
        // The first route point ahead: the matched one, or the next when the match lies beyond it.
        val ahead = if (hereIndex + 1 < coordinates.size && abs(coordinates[hereIndex].distanceTo(matched) +
                matched.distanceTo(coordinates[hereIndex + 1]) - coordinates[hereIndex].distanceTo(coordinates[hereIndex + 1])) < 1f) {
            // The matched point lies on the segment from hereIndex to hereIndex + 1 when its two
            // legs add up to the segment's length within 1 m, e.g. 10 m + 40 m against a 50 m
            // segment.
            hereIndex + 1
        } else {
            // Otherwise, and always at the part's last point, hereIndex itself counts as the point
            // ahead.
            hereIndex
        }
        // The gap to the point ahead plus the rest of the part: a point 10 m into a 50 m segment,
        // followed by a 30 m segment, gives 40 + 30 = 70 m.
        var meters = matched.distanceTo(coordinates[ahead]).toDouble() +
            coordinates.subList(ahead, coordinates.size).zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()
        // Parts strictly between the current one and the target add their full length. The target
        // part's own length is not added, since the distance ends at its first point.
        for (index in here + 1 until featureIndex) {
            meters += GeoJsonUtils.length(route.features[index])
        }
        return meters
    }

    /**
     * Distances are in metres and speeds in metres per second.
     */
    private companion object {
        const val MIN_SPEED = 0.5f
        const val AT_CROSSING_METERS = 30f
        const val BEFORE_CROSSING_METERS = 150f

        fun crossingOf(feature: GeoJsonFeature): Crossing? {
            // Jackson's path yields a missing node rather than null for an absent key, and takeIf
            // lets only an object through.
            val announcement = feature.properties.path("crossing").path("announcement").takeIf { it.isObject } ?: return null
            val speech = announcement.path("speech").takeIf { it.isObject }
                ?.let { Speech(it.text("beforeCrossing"), it.text("atCrossing"), it.text("afterCrossing")) }
            val sign = announcement.path("sign").takeIf { it.isObject }?.let { Sign(it.text("text"), it.text("type")) }
            return Crossing(Announcement(speech, sign))
        }

        /**
         * Unlike path, get returns null for an absent field; a number or any other non-text value
         * also gives null.
         */
        private fun JsonNode.text(field: String): String? = get(field)?.takeIf { it.isTextual }?.asText()
    }
}
