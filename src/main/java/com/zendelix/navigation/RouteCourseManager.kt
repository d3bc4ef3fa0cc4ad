/*
 * Keeps the current route and the last LocationMatch. It feeds each location to RouteMatching
 * together with the parts matched so far, and wraps the result in a RouteCourse for the listeners.
 * The previous match's onRoute and wrongDirection flags go into the next course. setRoute clears
 * that history. update calls setRoute with null once the user is on route within 25 m of the end,
 * so listeners see the final course first and then the route change with destinationReached true.
 */
package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the user along the route: matches each location onto it, keeping the previous match,
 * and tells its listeners the course; at the route's end the route is done.
 */
class RouteCourseManager {

    interface Listener {
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)

        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * The last match on the current route, passed back to RouteMatching; null after every route
     * change.
     */
    private var previousMatch: LocationMatch? = null
    /**
     * The parts that had a real match within the radius since the last route change.
     */
    private val matchedIndices = mutableSetOf<Int>()

    var route: GeoJsonFeatureCollection? = null
        private set

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun setRoute(newRoute: GeoJsonFeatureCollection?, destinationReached: Boolean = false) {
        val oldRoute = route
        route = newRoute
        previousMatch = null
        // Cleared together with the match, so a new route starts with no matched parts from the
        // old one.
        matchedIndices.clear()
        listeners.forEach { it.onRouteChanged(oldRoute, newRoute, destinationReached) }
    }

    fun update(location: Location) {
        // Locations that arrive without a route are dropped and leave no match behind.
        val route = route ?: return
        val previous = previousMatch
        val match = RouteMatching.matchLocation(route, location, previous, matchedIndices)
        previousMatch = match
        // Only a match within the radius records its part.
        if (match.isMatch) match.featureIndex?.let(matchedIndices::add)
        val course = RouteCourse(route, match, previous?.onRoute == true, previous?.wrongDirection == true)
        listeners.forEach { it.onRouteCourseUpdated(course) }
        // While off route, being near the end does not finish the route.
        if (course.onRoute && course.remainingDistance < DESTINATION_METERS) {
            setRoute(null, destinationReached = true)
        }
    }

    private companion object {
        const val DESTINATION_METERS = 25.0
    }
}
