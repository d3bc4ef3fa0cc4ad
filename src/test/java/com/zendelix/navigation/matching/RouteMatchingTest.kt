/*
 * Checks RouteMatching.matchLocation against straight routes. It covers matching and leaving a
 * route, the match radius per way type, which part of an out-and-back wins, the delay before
 * counting as back on route, and travel against the route. Each match after the first is given the
 * previous result, as successive fixes would be.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Route parts run along a latitude, with a point every 0.001° of longitude (76 m); 0.0001° of
// latitude is 11 m.
@RunWith(RobolectricTestRunner::class)
class RouteMatchingTest {

    /**
     * Example: part(47.0, 0, 5) runs east over six points, from longitude 8.000 to 8.005, while
     * part(lat, 5, 0) runs over the same points westward. The waytype property is set only when
     * given.
     */
    private fun part(lat: Double, from: Int, to: Int, waytype: String? = null) = GeoJsonFeature(
        LineString.builder().coordinates((from towards to).map { ApiLocation(lat, 8 + it / 1000.0) }).build(),
        JsonNodeFactory.instance.objectNode().apply { waytype?.let { put("waytype", it) } },
    )

    private infix fun Int.towards(to: Int) = if (this <= to) this..to else this downTo to

    private fun route(vararg parts: GeoJsonFeature) = GeoJsonFeatureCollection.builder().features(parts.toList()).build()

    /**
     * Only the values given are set, so speed, bearing and accuracy otherwise stay absent on the
     * Location.
     */
    private fun at(lat: Double, lon: Double, speed: Float? = null, bearing: Float? = null, accuracy: Float? = null) =
        Location("gps").apply {
            latitude = lat
            longitude = lon
            speed?.let { this.speed = it }
            bearing?.let { this.bearing = it }
            accuracy?.let { this.accuracy = it }
        }

    private val eastbound = route(part(47.0, 0, 5), part(47.0, 5, 10))

    /**
     * The set holds only the previous match's part index, and it is empty on the first fix.
     */
    private fun match(location: Location, previous: LocationMatch? = null, route: GeoJsonFeatureCollection = eastbound) =
        RouteMatching.matchLocation(route, location, previous, setOfNotNull(previous?.featureIndex))

    @Test
    fun followsRouteAndLeavesIt() {
        // This fix lies 11 m north of the first part, beside its second point.
        val start = match(at(47.0001, 8.001))
        assertEquals(0, start.featureIndex)
        assertTrue(start.isMatch && start.onRoute)
        // This fix lies between the points at 8.002 and 8.003 and heads east. The expected matched
        // piece is the single point at index 2, longitude 8.002.
        val moved = match(at(47.0001, 8.0026, speed = 6f, bearing = 90f), start)
        assertTrue(moved.onRoute && !moved.wrongDirection)
        assertEquals(eastbound.features[0].joinedCoordinates().subList(2, 3), moved.matchedFeatures.single().joinedCoordinates())
        // About 1.1 km north there is no match, and the off-route time starts.
        val away = match(at(47.01, 8.0025), moved)
        assertFalse(away.isMatch || away.onRoute)
        assertNotNull(away.offRouteSinceMillis)
    }

    @Test
    fun matchesWithinRadiusOfWayType() {
        val speedAccuracy = at(47.0, 8.0, speed = 4.5f, accuracy = 25f)
        // The radius for this speed, accuracy and way type is pinned at 180 m.
        assertEquals(180f, RouteMatching.distanceToMatchOnRoute(speedAccuracy, WayType.GRAVEL, InputType.MANUAL), 0.01f)
        val gravel = route(part(47.0, 0, 5, "gravel"))
        // Gravel: 30 m.
        assertTrue(match(at(47.00025, 8.002), route = gravel).isMatch)
        // 0.0003° is about 33 m, which is beyond it.
        assertFalse(match(at(47.0003, 8.002), route = gravel).isMatch)
    }

    @Test
    fun startOfOutAndBackRouteMatchesOutwardPart() {
        // The way back runs west about 5.5 m further north. The fix lies about 4.4 m from the
        // outward part and 1.1 m from the way back, yet the outward part must win.
        val outAndBack = route(part(47.0, 0, 5), part(47.00005, 5, 0))
        assertEquals(0, match(at(47.00004, 8.002), route = outAndBack).featureIndex)
    }

    @Test
    fun backOnRouteAfterFiveSeconds() {
        val off = match(at(47.01, 8.002))
        // Back within reach, the fix matches at once but is not yet on route, and the off-route
        // time is kept.
        val back = match(at(47.0, 8.002), off)
        assertTrue(back.isMatch)
        assertFalse(back.onRoute)
        assertEquals(off.offRouteSinceMillis, back.offRouteSinceMillis)
        // Shifting onRouteSinceMillis five seconds back makes the match count as held for five
        // seconds.
        val later = match(at(47.0, 8.003), back.copy(onRouteSinceMillis = back.onRouteSinceMillis!! - 5000))
        assertTrue(later.onRoute)
        assertNull(later.offRouteSinceMillis)
    }

    @Test
    fun headingAgainstRouteIsWrongDirection() {
        // A bearing of 270 points west, against both eastbound parts.
        val west = at(47.00005, 8.0015, speed = 5f, bearing = 270f)
        val first = match(west)
        // With no previous match, the first fix is not flagged.
        assertFalse(first.wrongDirection)
        val wrong = match(west, first)
        assertTrue(wrong.wrongDirection)
        assertNotNull(wrong.wrongDirectionSinceMillis)
        // Turning to a bearing of 90 clears the flag.
        assertFalse(match(at(47.00005, 8.0015, speed = 5f, bearing = 90f), wrong).wrongDirection)
    }
}
