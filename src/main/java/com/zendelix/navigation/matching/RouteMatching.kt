/*
 * Snaps a raw Location onto a route given as a GeoJSON feature collection and returns the result
 * as a LocationMatch. matchLocation builds candidates with calculatePlumb, either in a window
 * around the previous match or over the whole route. It ranks them against the tolerance from
 * distanceToMatchOnRoute, which depends on speed, accuracy and way type. It then derives the
 * on-route, off-route and wrong-direction timestamps and the route points passed since the
 * previous match. Each result is meant to be passed back as previousMatch on the next call, and
 * the last on-route way type and input type live in object-level state that every caller shares.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.copy
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object RouteMatching {

    /**
     * Fallback way type for features whose waytype property does not parse. It is rewritten at the
     * end of every matchLocation call, so interleaved matching of different routes sees each
     * other's value.
     */
    private var previousWayType: WayType = WayType.UNKNOWN
    /**
     * Fallback input type with the same lifecycle as previousWayType; it becomes null once the
     * latest result is off route.
     */
    private var previousInputType: InputType? = null

    /**
     * Tolerance radius within which a plumb distance counts as on route: a base of 20, scaled by
     * clamped speed and accuracy factors, the way type and manual input. The speed and accuracy
     * factors each lie in [1, 2], so results range from 16 to 256. Example: speed 9 gives 3,
     * clamped to 2; accuracy 15 gives 1.5; gravel adds 1.5 and MANUAL 2; so 20 × 2 × 1.5 × 1.5 × 2
     * = 180.
     */
    internal fun distanceToMatchOnRoute(
        location: Location,
        wayType: WayType = WayType.UNKNOWN,
        inputType: InputType? = null,
    ): Float {
        val baseDistance = 20
        var multiplier = 1.0f
        if (location.hasSpeed()) {
            multiplier = min(2.0f, max(1.0f, location.speed / 3.0f))
        }
        if (location.hasAccuracy()) {
            multiplier *= min(2.0f, max(1.0f, location.accuracy / 10.0f))
        }
        multiplier *= when (wayType) {
            WayType.ASPHALT, WayType.STREET, WayType.LIFT -> 0.8f
            WayType.GRAVEL -> 1.5f
            WayType.WAY, WayType.PATH, WayType.FERRATA -> 1.6f
            WayType.CARRY -> 1.3f
            WayType.MOUNTAINEERING -> 1.2f
            WayType.FERRY, WayType.UNKNOWN, WayType.CHAIN, WayType.WITHOUT_WAY -> 1.0f
        }

        multiplier *= when (inputType) {
            InputType.MANUAL -> 2.0f
            else -> 1.0f
        }

        return baseDistance * multiplier
    }

    /**
     * Needs the previous call's result and the set of feature indices matched earlier. A null
     * previousMatch forces a search over the whole route. The result keeps the raw fix in location
     * and the snapped point in matchedLocation.
     */
    fun matchLocation(
        featureCollection: GeoJsonFeatureCollection,
        rawLocation: Location,
        previousMatch: LocationMatch?,
        previousMatchedIndices: Set<Int>,
    ): LocationMatch {
        // Having ever been on route counts as probably on route. This flag switches the comparator
        // below from index order to proximity to the previous feature.
        val isProbablyOnRoute =
            previousMatch?.onRoute == true || previousMatch?.wasEverOnRouteBefore == true
        val wasOnRouteBefore = previousMatch?.onRoute == true
        val wasDirectionWrongBefore = previousMatch?.wrongDirection == true

        val possibleMatches = mutableListOf<MatchCandidate>()

        val linearIndex = previousMatch?.featureIndex
        val linearLocationIndex = previousMatch?.locationIndex

        // The windowed search runs only when the previous result was a match with both indices and
        // no wrong-direction flag. Otherwise the whole route is searched, so a user who turned
        // around can match again anywhere.
        if (previousMatch != null && previousMatch.isMatch && linearIndex != null && linearLocationIndex != null && !previousMatch.wrongDirection) {
            // Fuzzy match around last known matching location within a speed depending distance.
            // Matching ahead is more important, it's less likely the user travelled back though we will allow that too.
            var aheadDistance = 0.0
            // Each direction's window is at least 50 and grows with five seconds of travel at the
            // current speed; at 20 m/s it is 100.
            val maximumDistance = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            var index = linearIndex
            while (index < featureCollection.features.size) {
                val feature = featureCollection.features.getOrNull(index) ?: break
                calculatePlumb(feature, rawLocation)?.let {
                    val wayType = WayType.from(feature.properties.path("waytype").asText()) ?: previousWayType
                    val inputType = InputType.from(feature.properties.path("inputType").asText()) ?: previousInputType
                    possibleMatches.add(MatchCandidate(index, it, wayType, inputType))
                    // For the starting feature, only the part from the previous vertex onward
                    // counts toward the forward window, because the rest lies behind.
                    if (index != linearIndex) {
                        aheadDistance += GeoJsonUtils.length(feature)
                    } else {
                        val coordinates = feature.joinedCoordinates().subList(linearLocationIndex, feature.joinedCoordinates().size)
                        aheadDistance += GeoJsonUtils.length(LineString.builder().coordinates(coordinates).build())
                    }
                } ?: run {
                    // No match on this feature, ignore and continue.
                }
                // The limit is checked after the feature is added, so the feature that crosses it
                // is still a candidate. A feature without coordinates yields no plumb and adds no
                // length.
                if (aheadDistance > maximumDistance) {
                    break
                }
                index++
            }

            var behindDistance = 0.0
            // Then, also match against previous locations.
            // Actually, the user may have travelled backwards, so that old location must also be included.
            val backwardsMaximumDistance = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            index = linearIndex
            while (index >= 0) {
                val feature = featureCollection.features.getOrNull(index) ?: break
                calculatePlumb(feature, rawLocation)?.let {
                    // The starting feature is visited again but not added a second time; only its
                    // part before the previous vertex counts toward the backward window.
                    if (index != linearIndex) {
                        val wayType = WayType.from(feature.properties.path("waytype").asText()) ?: previousWayType
                        val inputType = InputType.from(feature.properties.path("inputType").asText()) ?: previousInputType
                        possibleMatches.add(MatchCandidate(index, it, wayType, inputType))
                        behindDistance += GeoJsonUtils.length(feature)
                    } else {
                        val coordinates = feature.joinedCoordinates().subList(0, linearLocationIndex) // The rest of this feature was processed above.
                        behindDistance += GeoJsonUtils.length(LineString.builder().coordinates(coordinates).build())
                    }
                } ?: run {
                    // No match on this feature, ignore and continue.
                }
                if (behindDistance > backwardsMaximumDistance) {
                    break
                }
                index--
            }
        } else {
            // Search through whole route.
            featureCollection.features.forEachIndexed { index, feature ->
                calculatePlumb(feature, rawLocation)?.let {
                    val wayType = WayType.from(feature.properties.path("waytype").asText()) ?: previousWayType
                    val inputType = InputType.from(feature.properties.path("inputType").asText()) ?: previousInputType
                    possibleMatches.add(MatchCandidate(index, it, wayType, inputType))
                    // TODO maybe only take plumb results within threshold (ignore anything off route in order to calculate faster)
                } ?: run {
                    // No match on this feature, ignore and continue.
                }
            }
        }

        // With no candidates, the raw fix is returned as both location and matched location, and
        // the previous on-route and direction flags carry over unchanged.
        if (possibleMatches.isEmpty()) {
            // No (new) match.
            return LocationMatch(
                featureIndex = null,
                locationIndex = null,
                distance = 0.0f,
                location = rawLocation,
                matchedLocation = rawLocation,
                wasEverOnRouteBefore = isProbablyOnRoute,
                onRoute = wasOnRouteBefore,
                wrongDirection = wasDirectionWrongBefore,
                wayType = previousWayType,
                inputType = previousInputType,
            )
        }

        // Find best match (there should be only one or a few).

        // Order matches by how good they fit, use distance to last match as primary heuristic.
        possibleMatches.sortWith { matchA, matchB ->
            if ((previousMatch?.featureIndex == null) && isProbablyOnRoute) {
                // With no previous feature but a history of being on route, candidates are ranked
                // purely by distance from the raw fix.
                return@sortWith matchA.plumbLocation.distance.compareTo(
                    matchB.plumbLocation.distance
                )
            }

            // Without a previous feature, index gaps are measured from feature 0.
            val previousFeatureIndex = previousMatch?.featureIndex ?: 0

            // Slightly improve matching by looking where the other match is.
            // If the other point is near the route end, allow a larger radius.
            val matchARadiusMultiplier =
                if (!isProbablyOnRoute && (matchB.featureIndex > (featureCollection.features.size - 3))) 3 else 1
            // While not probably on route, A's tolerance is tripled when B lies in the last two
            // features, and vice versa. Example: with 10 features, B at index 8 exceeds 7, so A's
            // distance is divided by 3 before the test.
            val matchBRadiusMultiplier =
                if (!isProbablyOnRoute && (matchA.featureIndex > (featureCollection.features.size - 3))) 3 else 1

            // Each candidate is tested against the tolerance derived from its own projected
            // location, way type and input type.
            val isFirstMatchCandidateOnRoute =
                ((matchA.plumbLocation.distance / matchARadiusMultiplier) <= distanceToMatchOnRoute(
                    matchA.plumbLocation.location,
                    matchA.wayType ?: previousWayType,
                    matchA.inputType,
                ))
            val isSecondMatchCandidateOnRoute =
                ((matchB.plumbLocation.distance / matchBRadiusMultiplier) <= distanceToMatchOnRoute(
                    matchB.plumbLocation.location,
                    matchB.wayType ?: previousWayType,
                    matchB.inputType,
                ))

            // If both are on route, their feature index is the first criteria.
            if (isFirstMatchCandidateOnRoute && isSecondMatchCandidateOnRoute && !isProbablyOnRoute) {
                // Before being on route, the lower feature index wins, so where the route passes
                // the same spot twice the earlier pass is chosen.
                return@sortWith (matchA.featureIndex - matchB.featureIndex)
            }

            // When both are in tolerance, each plumb distance is scaled by how far its feature
            // lies from the previous one. Gaps are capped at 10, the first 2 are free, and going
            // backward costs one more step, giving a factor from 1.0 to 1.9. A previously matched
            // index multiplies by a further 1.2. Example: with previous index 5, A on feature 5 at
            // distance 10 scores 10; B on feature 1 at 8 has gap 4, adjusted 2, plus 1 for being
            // behind, so factor 1.3 and score 10.4; A sorts first.
            if (isFirstMatchCandidateOnRoute && isSecondMatchCandidateOnRoute) {
                val maxIndexDistance = 10.0f
                val maxIndexDistanceMultiplier = 10.0f

                val extraGapMax = 2.0f
                val gapA = min(
                    maxIndexDistance, abs(matchA.featureIndex - previousFeatureIndex).toFloat()
                )
                val gapB = min(
                    maxIndexDistance, abs(matchB.featureIndex - previousFeatureIndex).toFloat()
                )

                val gapAdjustedA = max(0.0f, gapA - extraGapMax)
                val gapAdjustedB = max(0.0f, gapB - extraGapMax)
                val prevOffsetA =
                    if (matchA.featureIndex < previousFeatureIndex) 1.0f + gapAdjustedA else gapAdjustedA
                val prevOffsetB =
                    if (matchB.featureIndex < previousFeatureIndex) 1.0f + gapAdjustedB else gapAdjustedB
                val matchAIndexDistance = 1.0f + (prevOffsetA / maxIndexDistanceMultiplier)
                val matchBIndexDistance = 1.0f + (prevOffsetB / maxIndexDistanceMultiplier)

                // Special case for previously matched feature indexes.
                val matchAMatchedPreviously =
                    if (previousMatchedIndices.contains(matchA.featureIndex)) 1.2f else 1.0f
                val matchBMatchedPreviously =
                    if (previousMatchedIndices.contains(matchB.featureIndex)) 1.2f else 1.0f

                (matchA.plumbLocation.distance * matchAIndexDistance * matchAMatchedPreviously).compareTo(
                    matchB.plumbLocation.distance * matchBIndexDistance * matchBMatchedPreviously
                )
            } else if (isFirstMatchCandidateOnRoute) {
                -1
            } else if (isSecondMatchCandidateOnRoute) {
                // A candidate within tolerance always sorts before one outside it; when neither is
                // within tolerance, raw distance decides.
                1
            } else {
                matchA.plumbLocation.distance.compareTo(matchB.plumbLocation.distance)
            }
        }

        val currentBestMatch = possibleMatches.first() // Best first; `possibleMatches` is not empty by definition.

        // We are close to some part of the previous route or close to our starting point.
        var newLocationMatch = currentBestMatch.plumbLocation.let {
            // The on-route and wrong-direction flags are carried over from the previous result.
            // The way type falls back to the shared value when the candidate has none.
            LocationMatch(
                featureIndex = currentBestMatch.featureIndex,
                locationIndex = it.index,
                distance = it.distance,
                location = rawLocation,
                matchedLocation = it.location,
                wasEverOnRouteBefore = isProbablyOnRoute,
                onRoute = wasOnRouteBefore,
                wrongDirection = wasDirectionWrongBefore,
                wayType = currentBestMatch.wayType ?: previousWayType,
                inputType = currentBestMatch.inputType,
            )
        }

        // Manage `LocationMatch.onRouteSinceMillis` and `LocationMatch.offRouteSinceMillis`.
        val now = System.currentTimeMillis()

        // offRouteSinceMillis stays null for a match that is on route, so the copy after this
        // block clears it.
        var onRouteSinceMillis: Long? = null
        var offRouteSinceMillis: Long? = null

        if (newLocationMatch.isMatch) {
            // An existing on-route start time is kept. Otherwise, a previous result without an
            // off-route time marks the first match ever, backdated by 5000 ms. With an off-route
            // time, the user has just come back and the clock restarts now.
            onRouteSinceMillis = previousMatch?.onRouteSinceMillis ?: /* When came on route: */ if (previousMatch?.offRouteSinceMillis == null) {
                // Case 1: It is the first match ever.
                now.minus(5000) // 5 seconds in the past
            } else {
                // Case 2: Back on route (i.e. previously off route).
                now
            }
            newLocationMatch = newLocationMatch.copy(onRouteSinceMillis = onRouteSinceMillis)
            // A match not yet flagged on route keeps the previous off-route start.
            if (!newLocationMatch.onRoute) {
                if (previousMatch != null) {
                    // Retain the previous off route time.
                    offRouteSinceMillis = previousMatch.offRouteSinceMillis
                }
            }
        } else {
            // When came off route:
            offRouteSinceMillis = previousMatch?.offRouteSinceMillis ?: now
        }

        // Applied on both branches, so an unmatched result keeps the earliest off-route time or
        // starts it now.
        newLocationMatch = newLocationMatch.copy(offRouteSinceMillis = offRouteSinceMillis)

        // Manage `LocationMatch.wrongDirectionSinceMillis`.
        newLocationMatch = newLocationMatch.copy(
            wrongDirectionSinceMillis = calculateWrongDirectionSinceMillis(featureCollection, newLocationMatch, previousMatch)
        )

        // Find matched route parts (polylines).

        val matchedFeatures = mutableListOf<GeoJsonFeature>()

        // Matched route parts are computed only between two consecutive matches, from the previous
        // feature and vertex to the new ones.
        if (newLocationMatch.isMatch && previousMatch != null && previousMatch.isMatch) {
            val previousFeatureIndex = previousMatch.featureIndex
            val previousLocationIndex = previousMatch.locationIndex
            val newMatchFeatureIndex = newLocationMatch.featureIndex
            val newMatchLocationIndex = newLocationMatch.locationIndex

            if (previousFeatureIndex != null && newMatchFeatureIndex != null && previousLocationIndex != null && newMatchLocationIndex != null) {
                val newMatchFeature = featureCollection.features[newMatchFeatureIndex]
                val previousFeature = featureCollection.features[previousFeatureIndex]
                // Route points between the previous and the new match.
                val matchedBetween: List<ApiLocation> =
                    if (previousFeatureIndex == newMatchFeatureIndex && previousLocationIndex < newMatchLocationIndex) {
                        // Same feature, moving forward: only the vertices strictly between the two
                        // matched indices are taken, so adjacent indices give an empty list.
                        newMatchFeature.joinedCoordinates().subList(previousLocationIndex + 1, newMatchLocationIndex)
                    } else if (previousFeatureIndex < newMatchFeatureIndex) {
                        // Later feature: the tail of the previous feature after its matched
                        // vertex, every whole feature in between, and the head of the new feature
                        // before its matched vertex.
                        val previousFeatureCoordinates = previousFeature.joinedCoordinates()
                            .subList(previousLocationIndex + 1, previousFeature.joinedCoordinates().size)
                        val betweenFeatures = featureCollection.features.subList(previousFeatureIndex + 1, newMatchFeatureIndex)
                        val betweenFeatureCoordinates =
                            GeoJsonFeatureCollection.builder().features(betweenFeatures).build().joinedCoordinates()
                        val newMatchFeatureCoordinates = newMatchFeature.joinedCoordinates().subList(0, newMatchLocationIndex)
                        previousFeatureCoordinates + betweenFeatureCoordinates + newMatchFeatureCoordinates
                    } else {
                        // Moving backward, or staying on the same vertex, yields no points.
                        emptyList()
                    }

                // Filter out points too far away from user (location or previous match).
                // 1) Allow some extra space to capture from previous location to previous rounded user location.
                val locationRadius = (distanceToMatchOnRoute(newLocationMatch.location) * 1.5f)

                // The radius uses only the new raw fix's speed and accuracy with the UNKNOWN way
                // type, times 1.5; without speed or accuracy it is 20 × 1.5 = 30. A route point is
                // kept if it lies within that radius of either the new or the previous raw fix,
                // and route order is preserved.
                val filteredPoints =
                    matchedBetween.fold(mutableListOf<ApiLocation>()) { result, point ->
                        val location = point.asLocation()
                        if (location.distanceTo(newLocationMatch.location) <= locationRadius || location.distanceTo(
                                previousMatch.location
                            ) <= locationRadius
                        ) {
                            result += point
                        }
                        result
                    }

                // Two or more kept points form a LineString feature and a single point forms a
                // Point feature. With none, matchedFeatures is left unset.
                if ((filteredPoints.size) > 1) {
                    matchedFeatures.add(
                        LineString.builder().coordinates(filteredPoints).build().asFeature()
                    )
                } else if ((filteredPoints.size) == 1) {
                    matchedFeatures.add(
                        Point.builder().coordinates(filteredPoints.last()).build()
                            .asFeature()
                    )
                }
            }
        }

        // Way and input types are remembered only from an on-route result. An off-route result
        // resets them to UNKNOWN and null, so on the next call features without properties get no
        // stale type.
        previousWayType = (if (newLocationMatch.onRoute) newLocationMatch.wayType else null) ?: WayType.UNKNOWN
        previousInputType = if (newLocationMatch.onRoute) newLocationMatch.inputType else null

        return if (matchedFeatures.isNotEmpty()) {
            newLocationMatch.copy(matchedFeatures = matchedFeatures)
        } else {
            newLocationMatch
        }
    }

    /**
     * Projection result: index is the polyline vertex nearest the projected point, distance runs
     * from the raw fix to that point, and location is the point itself.
     */
    class PlumbLocation internal constructor(val index: Int, val distance: Float, val location: Location)

    /**
     * One possible match: a feature index with its projection, plus the types parsed from the
     * feature's properties or, failing that, the shared fallbacks.
     */
    private class MatchCandidate(
        val featureIndex: Int,
        val plumbLocation: PlumbLocation,
        val wayType: WayType? = null,
        val inputType: InputType? = null,
    )

    /**
     * Turns the feature's joined coordinates into Location objects through copy on the raw fix,
     * then delegates to the list overload. A feature with no coordinates yields null.
     */
    fun calculatePlumb(feature: GeoJsonFeature, rawLocation: Location): PlumbLocation? {
        val coordinates = feature.joinedCoordinates().map { rawLocation.copy(it.latitude, it.longitude, it.altitude) }
        return calculatePlumb(coordinates, rawLocation)
    }

    /**
     * Overload for API locations; both the route points and the raw fix are converted with
     * asLocation before projecting.
     */
    fun calculatePlumb(locations: List<ApiLocation>, rawLocation: ApiLocation): PlumbLocation? = calculatePlumb(locations.map { it.asLocation() }, rawLocation.asLocation())

    /**
     * Projects the raw fix onto every segment and keeps the nearest, and the strict less-than
     * keeps the earliest segment on ties. A single point is its own projection with index 0, and
     * an empty list gives null.
     */
    fun calculatePlumb(locations: List<Location>, rawLocation: Location): PlumbLocation? {
        var nearestCoordinate: Location? = null
        var nearestCoordinateIndex = 0
        var nearestDistance = Float.MAX_VALUE

        if (locations.size > 1) {
            val lastCoordinate = locations.size - 1
            for (index in 0 until lastCoordinate) {
                val plumb = calculatePlumb(rawLocation, locations[index], locations[index + 1])
                val distance = rawLocation.distanceTo(plumb)
                if (distance < nearestDistance) {
                    nearestDistance = distance
                    nearestCoordinate = plumb

                    // The reported index is whichever segment end lies nearer the projected point;
                    // on a tie the later end is chosen.
                    nearestCoordinateIndex = if (plumb.distanceTo(locations[index]) < plumb.distanceTo(
                            locations[index + 1]
                        )
                    ) {
                        index
                    } else {
                        index + 1
                    }
                }
            }
        } else if (locations.size == 1) {
            nearestCoordinate = locations.first()
            nearestDistance = rawLocation.distanceTo(nearestCoordinate)
        }

        return nearestCoordinate?.let {
            PlumbLocation(
                index = nearestCoordinateIndex,
                distance = nearestDistance,
                location = it
            )
        }
    }

    /**
     * Projects P onto segment AB, treating scaled latitude and longitude as flat coordinates and
     * clamping t to [0, 1]. Example with scaled offsets from A: P = (1, 1) and B = (0, 2) give a
     * dot product of 2 and a squared length of 4, so t = 0.5 and the plumb is the midpoint (0, 1).
     */
    private fun calculatePlumb(rawLocation: Location, coordinateA: Location, coordinateB: Location): Location {
        // Scale up in order to not lose precision
        val location0Latitude = rawLocation.latitude * 1e6
        val location0Longitude = rawLocation.longitude * 1e6
        val location1Latitude = coordinateA.latitude * 1e6
        val location1Longitude = coordinateA.longitude * 1e6
        val location2Latitude = coordinateB.latitude * 1e6
        val location2Longitude = coordinateB.longitude * 1e6

        val lengthSquared = (location1Latitude - location2Latitude).pow(2.0) + (location1Longitude - location2Longitude).pow(2.0)

        // A and B are (nearly) the same
        if (lengthSquared == 0.0 || coordinateA.distanceTo(coordinateB) < 1.0f) {
            // Segments shorter than 1 metre return A, which also avoids dividing by zero.
            return coordinateA
        }

        // t = [(P-A) . (B-A)] / |B-A|^2
        val dotProduct = (location0Latitude - location1Latitude) * (location2Latitude - location1Latitude) + (location0Longitude - location1Longitude) * (location2Longitude - location1Longitude)
        val t = dotProduct / lengthSquared

        if (t < 0) {
            // Beyond the 'A' end of the segment
            return coordinateA
        } else if (t > 1) {
            // Beyond the 'B' end of the segment
            return coordinateB
        }

        // P' = A + t (B-A)
        val plumbLatitude = coordinateA.latitude + t * (coordinateB.latitude - coordinateA.latitude)
        val plumbLongitude = coordinateA.longitude + t * (coordinateB.longitude - coordinateA.longitude)
        val plumbAltitude = coordinateA.altitude + t * (coordinateB.altitude - coordinateA.altitude)
        // The result starts as a copy of the raw fix, so every field other than latitude,
        // longitude and altitude comes from that fix.
        return Location(rawLocation).apply {
            latitude = plumbLatitude
            longitude = plumbLongitude
            altitude = plumbAltitude
        }
    }

    /**
     * Returns the start time of travelling against the route, or null. It is evaluated only when
     * both results are on route and the matched location has a bearing and a speed of at least 1.
     */
    private fun calculateWrongDirectionSinceMillis(
        featureCollection: GeoJsonFeatureCollection,
        newMatch: LocationMatch,
        previousMatch: LocationMatch?,
    ): Long? {
        if ((previousMatch == null) || !newMatch.onRoute || !previousMatch.onRoute || !newMatch.matchedLocation.hasBearing() || !newMatch.matchedLocation.hasSpeed() || newMatch.matchedLocation.speed < 1.0f) {
            return null
        }

        val nextLocation = findNextLocation(featureCollection, newMatch) ?: return null

        var wrongDirectionSinceMillis: Long? = null

        // Difference between route direction and heading, wrapped to [-180, 180].
        val bearingDifference = newMatch.matchedLocation.bearingTo(nextLocation.asLocation()).toInt() - newMatch.matchedLocation.getTrueNorthBearing().toInt()
        val angle = abs(trueNorthBearing(bearingDifference.toFloat()))
        // Example: a route bearing of 10 and a heading of 200 give −190, wrapped to 170. Anything
        // above 135 counts as wrong, and an earlier start time is kept if one exists.
        if (angle > 135) {
            wrongDirectionSinceMillis = previousMatch.wrongDirectionSinceMillis ?: System.currentTimeMillis()
        }

        return wrongDirectionSinceMillis
    }

    /**
     * Finds the first route point after the matched vertex that differs from the matched location,
     * by turning the feature and vertex indices into a position in the collection's joined
     * coordinates.
     */
    private fun findNextLocation(
        featureCollection: GeoJsonFeatureCollection,
        match: LocationMatch,
    ): ApiLocation? {
        var numberOfLocationsBefore = 0

        val locationIndex = match.locationIndex ?: return null
        val featureIndex = match.featureIndex ?: return null
        if (featureIndex > 0) {
            for (index in 0 until featureIndex) {
                numberOfLocationsBefore += featureCollection.features[index].joinedCoordinates().size
            }
        }

        // The offset matches the collection's joined list only if that list concatenates each
        // feature's joined coordinates in order. Example: features with 4, 5 and 6 points and a
        // match at feature 1, vertex 2 give offset 6; with 15 points the last index is 14, and
        // takeLast(8) returns indices 7 to 14.
        val numberOfLocationsBeforeMatchedLocation = numberOfLocationsBefore + locationIndex
        val coordinates = featureCollection.joinedCoordinates()
        val lastLocation = coordinates.size - 1

        // A match on the last point, or past it, has no next location.
        if ((lastLocation - numberOfLocationsBeforeMatchedLocation) <= 0) {
            return null
        }
        return coordinates.takeLast(lastLocation - numberOfLocationsBeforeMatchedLocation)
            .firstOrNull { it.asLocation().distanceTo(match.matchedLocation) > 0 }
    }

    /**
     * Wraps an angle into [-180, 180] by adding or subtracting whole turns; 190 becomes −170 and
     * −540 becomes −180.
     */
    fun trueNorthBearing(bearing: Float): Float {
        var trueNorthBearing = bearing
        while (trueNorthBearing < -180.0) {
            trueNorthBearing += 360.0f
        }
        while (trueNorthBearing > 180.0) {
            trueNorthBearing += -360.0f
        }
        return trueNorthBearing
    }
}
