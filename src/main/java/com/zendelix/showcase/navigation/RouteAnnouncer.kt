/*
 * Turns RouteCourseManager updates into spoken guidance through TTS, and also speaks GPS signal
 * changes. Each course update first re-arms the status messages that may repeat and cancels
 * pending delayed speech. It then speaks either the start announcement, before the course was ever
 * on the route, or at most one status message such as leaving, far off, back on track or wrong
 * direction. After that it handles the next crossing. State kept across updates lives in
 * spokenMessages (status keys) and in spokenCrossings and announcedCrossings (feature indexes for
 * at-crossing and advance texts), and onRouteChanged empties all three. initializeTts and
 * shutdownTts bracket the TTS lifetime.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.location.Location
import android.os.Handler
import com.zendelix.text.MessageBuilder
import com.zendelix.units.UnitFormatter
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackingState
import kotlin.math.abs
import kotlin.math.max

class RouteAnnouncer(val context: Context) :
        DataCollector.Listener, RouteCourseManager.Listener {

    private val tts: TTS = TTS(context)

    /**
     * Runs the delayed at-crossing announcements posted in onRouteCourseUpdated; every course
     * update, route change and shutdown removes all of its pending callbacks.
     */
    private val handler = Handler()

    /**
     * Formats the distances that are inserted into spoken texts.
     */
    private val distanceFormatter = UnitFormatter.create(context)

    /**
     * Queried before any output for the voice and voice-navigation settings.
     */
    private val trackingState = TrackingState(context)

    // Crossings where announcements were already spoken.
    private val spokenCrossings = mutableSetOf<Int>()

    // Crossings whose advance announcement was already spoken.
    private val announcedCrossings = mutableSetOf<Int>()

    // Messages that were already spoken.
    private val spokenMessages = mutableSetOf<String>()

    // Distance to route, when navigation got off-route.
    private var lastDistanceToRoute: Float? = null

    fun initializeTts() {
        tts.initialize()
    }

    fun shutdownTts() {
        tts.shutdown()
        // A null token removes every pending callback, so no delayed crossing announcement fires
        // after TTS is shut down.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Empties all spoken state, so the new route gets its start announcement and every crossing
     * becomes eligible again; nothing is reset while navigation is disabled.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationAvailability.isNavigationEnabled(context)) {
            return
        }

        spokenMessages.clear()
        spokenCrossings.clear()
        announcedCrossings.clear()

        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Speaks at most one of the start or status branches, which mostly return early, and then,
     * only while on route and in the right direction, the at-crossing and advance texts for the
     * next speech crossing.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // This runs before the voice checks, so status messages are re-armed from the course state
        // even while voice output is off.
        updateSpokenMessages(routeCourse)
        // Any delayed announcement from the previous update is dropped here; if the crossing is
        // still due, the code below posts a new one using this update's time estimate.
        handler.removeCallbacksAndMessages(null)

        // Suppress outputs if announcements are not activated.
        if (!trackingState.isVoiceEnabled()) {
            return
        }

        if (!trackingState.isVoiceNavigationEnabled()) {
            return
        }

        // Fetched once because both the back-on-route marking and the crossing section below use
        // it.
        val upcomingCrossing = routeCourse.nextCrossing(OutputChannel.SPEECH)

        if (routeCourse.wasEverOnRouteBefore) {
            // Leaving the route.
            if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute &&
                    !spokenMessages.contains(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)) {

                // Not announced for manual location input.
                if (routeCourse.locationMatch.inputType != InputType.MANUAL) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.BESIDE_THE_TRACK))
                }

                // The direction hint is attempted even for manual input, where the status sentence
                // itself is skipped.
                announceDirectionToRoute(routeCourse)

                // This key stays set until updateSpokenMessages sees the course on route again.
                spokenMessages.add(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
                // This value is the baseline for the far-off check. For example, leaving at 40 m
                // means the far-off text needs a distance above 48 m after more than 15000 ms off
                // route.
                lastDistanceToRoute = routeCourse.locationMatch.distanceToRoute
                return
            }

            // Navigation is off track. Only spoken once.
            if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15000 &&
                    !spokenMessages.contains(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)) {

                // Only when the distance to the route grew by more than 20 percent.
                val lastDistanceToRoute = lastDistanceToRoute
                // If no baseline was stored, for example because the leaving branch never ran on
                // this route, the far-off message is not spoken.
                if (lastDistanceToRoute != null && routeCourse.locationMatch.distanceToRoute > lastDistanceToRoute * 1.2) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK))
                    announceDirectionToRoute(routeCourse)

                    spokenMessages.add(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                    return
                }
            }

            // Returning to the route from the side.
            if (!routeCourse.previousMatchWasOnRoute && routeCourse.onRoute) {

                // updateSpokenMessages removes this key whenever the course is off route or in the
                // wrong direction, so it can be spoken on each return.
                if (!spokenMessages.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK))
                    spokenMessages.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                }

                // Mark the upcoming crossing as announced.
                if (upcomingCrossing != null && routeCourse.shouldAnnounceAtCrossing(upcomingCrossing)) {
                    // Marking both sets suppresses the at-crossing and advance texts for a
                    // crossing that is due right after rejoining.
                    spokenCrossings.add(upcomingCrossing.featureIndex)
                    announcedCrossings.add(upcomingCrossing.featureIndex)
                }

                return
            }

            // The key is re-armed once a course reports the right direction again, so each new
            // wrong-direction episode is spoken once.
            if (routeCourse.wrongDirection && !spokenMessages.contains(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)) {
                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.WRONG_DIRECTION))
                spokenMessages.add(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
                return
            }

            // Recovery from the wrong direction shares the BACK_ON_THE_TRACK key with rejoining
            // the route, so only one of the two is spoken until that key is removed.
            if (routeCourse.previousMatchWasWrongDirection && !routeCourse.wrongDirection &&
                    !spokenMessages.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {

                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK))

                spokenMessages.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)

                return
            }
        } else {
            // Time to get started

            if (!spokenMessages.contains("announcement_start")) {
                // Tell the user that the route has been started
                tts.speak(R.string.navigation_lets_go)

                val startCrossing = routeCourse.startCrossing
                if (startCrossing != null) {
                    // When off route, the walk to the route is added. For example, a start
                    // crossing 60 m along the route plus 30 m off the route gives 90 m, which
                    // still counts as close.
                    var distance = startCrossing.distance
                    if (!routeCourse.onRoute) {
                        distance += routeCourse.locationMatch.distanceToRoute
                    }

                    val crossing = startCrossing.crossing
                    val announcement = crossing.announcement
                    val speech = announcement.speech

                    val atCrossing = speech?.atCrossing

                    // Combine distance and instruction if the start crossing is close.
                    if (distance <= 100f && atCrossing != null) {
                        // The start crossing comes up immediately.
                        tts.speak(atCrossing)

                        val afterCrossing = speech?.afterCrossing
                        if (afterCrossing != null) {
                            // Explain clause linkage.
                            tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
                            tts.speak(afterCrossing)
                        }
                    } else if (!routeCourse.onRoute) {
                        // The difference equals the start crossing's distance along the route. For
                        // example, 80 m along plus 150 m off gives 230 m, so the start message
                        // with 230 m is spoken. With 250 m along and 30 m off, the off-route
                        // message with 30 m is spoken.
                        val message = if (abs(distance - routeCourse.locationMatch.distanceToRoute) < 100f) {
                            // Simply tell the distance.
                            val formattedDistance = NavigationUtils.formatDistance(
                                    distanceFormatter, distance.toDouble(), 50.0)

                            // Without a compass direction, only the distance is spoken.
                            val compassDirection = routeCourse.directionToRoute

                            if (compassDirection != null) {
                                // Tell the user the location of the route.
                                MessageBuilder.from(context, R.string.navigation_start_announcement_with_compass_direction)
                                        .withDistance(formattedDistance)
                                        .withDirection(context.resources.getString(
                                                NavigationUtils.announcementResourceFor(compassDirection)))
                                        .build()
                            } else {
                                MessageBuilder.from(context, R.string.navigation_start_announcement)
                                        .withDistance(formattedDistance)
                                        .build()
                            }
                        } else {
                            // The user is off track.
                            // Instruct the user to return to the route.
                            val formattedDistance = NavigationUtils.formatDistance(
                                    distanceFormatter, routeCourse.locationMatch.distanceToRoute.toDouble(), 50.0)

                            val compassDirection = routeCourse.directionToRoute

                            if (compassDirection != null) {
                                // Tell the user the location of the route.
                                MessageBuilder.from(context, R.string.navigation_off_route_announcement_with_compass_direction)
                                        .withDistance(formattedDistance)
                                        .withDirection(context.resources.getString(
                                                NavigationUtils.announcementResourceFor(compassDirection)))
                                        .build()
                            } else {
                                MessageBuilder.from(context, R.string.navigation_off_route_announcement)
                                        .withDistance(formattedDistance)
                                        .build()
                            }
                        }

                        // The start crossing is not immediately upcoming.
                        tts.speak(message)
                    }

                    // No secondary announcements are required for the start crossing.
                    announcedCrossings.add(startCrossing.featureIndex)
                    // Both sets are marked so the crossing section never repeats the start
                    // crossing, whichever message was spoken.
                    spokenCrossings.add(startCrossing.featureIndex)
                }

                // This is set even when there is no start crossing, and only onRouteChanged clears
                // it again.
                spokenMessages.add("announcement_start")
            }
        }

        // No crossing-related instructions when off-route or on the wrong direction.
        if (!routeCourse.onRoute || routeCourse.wrongDirection) {
            // The start branch also falls through to here, so a start on route can announce the
            // next crossing in the same update.
            return
        }

        val upcomingCrossingTTS = upcomingCrossing?.crossing?.announcement?.speech
        // Crossings without speech texts are skipped entirely.
        if (upcomingCrossing == null || upcomingCrossingTTS == null) {
            return
        }

        if (!spokenCrossings.contains(upcomingCrossing.featureIndex)) {
            // Announce at the upcoming crossing.
            val millis = routeCourse.approximatedMillisTo(upcomingCrossing)
            // For example, 8000 ms posts after 4500 ms, and 2000 ms posts at once because max
            // clamps -1500 to 0. The post fires only if no newer update or route change removes it
            // first.
            if (millis != null && millis < 10000) {
                // Complete instruction with delay, if within 10 seconds.
                handler.postDelayed({ announceCrossing(upcomingCrossing, routeCourse) }, max(0L, millis - 3500))
            } else if (routeCourse.shouldAnnounceAtCrossing(upcomingCrossing)) {
                // Announce now if the crossing requires it.
                announceCrossing(upcomingCrossing, routeCourse)
            }
        }

        // Advance texts are tracked separately from at-crossing texts, so a crossing can get both.
        if (!announcedCrossings.contains(upcomingCrossing.featureIndex)) {
            // Announce the upcoming crossing in advance.
            if (routeCourse.shouldAnnounceBeforeCrossing(upcomingCrossing)) {
                var textToSpeak = upcomingCrossingTTS.beforeCrossing

                if (textToSpeak != null) {
                    // A null result leaves the crossing unmarked, so the advance text is tried
                    // again on the next update.
                    textToSpeak = NavigationUtils.formatTextWithDistanceValue(
                            distanceFormatter, textToSpeak, upcomingCrossing.distance.toDouble())

                    if (textToSpeak != null) {
                        tts.speak(textToSpeak)
                        announcedCrossings.add(upcomingCrossing.featureIndex)
                    }
                }
            }
        }
    }

    /**
     * DataCollector callbacks other than the GPS state change need no speech here.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    /**
     * Speaks available when a signal is present, lost when it is missing with GPS on, and
     * deactivated when GPS is off.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // Suppress outputs if announcements are not activated.
        if (!trackingState.isVoiceEnabled()) {
            return
        }

        if (!trackingState.isVoiceNavigationEnabled()) {
            return
        }

        if (!gpsSignalMissing) {
            tts.speak(R.string.tracking_gps_available)
        } else if (gpsEnabled) {
            tts.speak(R.string.tracking_gps_lost)
        } else {
            tts.speak(R.string.tracking_gps_deactivated)
        }
    }

    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    /**
     * Called directly or later from the handler, so the voice setting is checked at the moment of
     * speaking.
     */
    private fun announceCrossing(crossing: RouteCourse.RouteCrossing, course: RouteCourse) {
        // Suppress outputs if announcements are not activated.
        if (!trackingState.isVoiceEnabled()) {
            return
        }

        // The crossing is marked before the speech null check, so a crossing without speech is not
        // retried.
        spokenCrossings.add(crossing.featureIndex)

        val speech = crossing.crossing.announcement.speech ?: return

        tts.speak(speech.atCrossing)

        val afterCrossing = speech.afterCrossing
        if (afterCrossing != null) {
            // Explain clause linkage.
            tts.speak(NavigationUtils.getMetaText(context, course.route, NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
            tts.speak(afterCrossing)
        }
    }

    /**
     * Speaks which way and how far the route lies, relative to the raw location's heading; it
     * stays silent on route, without a bearing or without a direction to the route.
     */
    private fun announceDirectionToRoute(course: RouteCourse) {
        // Suppress outputs if announcements are not activated.
        if (!trackingState.isVoiceEnabled()) {
            return
        }

        if (course.onRoute || !course.locationMatch.rawLocation.hasBearing()) {
            return
        }

        val angleToTarget = course.directionToRoute ?: return

        val currentBearingInRadians = course.locationMatch.rawLocation.getTrueNorthBearing()
        val distance = course.locationMatch.distanceToRoute

        // The direction to the route is made relative to the current heading by subtracting the
        // true-north bearing, and the resulting angle picks the meta text key.
        val subkey = NavigationUtils.getMetaTextKeyFromAngle(angleToTarget - currentBearingInRadians)

        val instruction = NavigationUtils.getMetaText(context, course.route, subkey)
        // The distance to the route is inserted into the chosen text; a null result means nothing
        // is spoken.
        val formattedInstruction = NavigationUtils.formatTextWithDistanceValue(
                distanceFormatter, instruction, distance.toDouble())

        if (formattedInstruction != null) {
            tts.speak(formattedInstruction)
        }
    }

    /**
     * Wrong direction re-arms nothing but blocks BACK_ON_THE_TRACK, and the right direction
     * re-arms WRONG_DIRECTION. On route, BESIDE and FAR_OFF are re-armed; off route,
     * BACK_ON_THE_TRACK is re-armed.
     */
    private fun updateSpokenMessages(course: RouteCourse) {
        if (course.wrongDirection) {
            spokenMessages.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            spokenMessages.remove(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
        }

        if (course.onRoute) {
            spokenMessages.remove(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
            spokenMessages.remove(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            spokenMessages.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        }
    }
}
