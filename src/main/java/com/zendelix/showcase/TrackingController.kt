/*
 * Maps app moments to fixed event names and passes them to Tracking. For example, a screen with no
 * name shown by MyPageFragment becomes "screen:MyPageFragment".
 */
package com.zendelix.showcase

import androidx.fragment.app.Fragment

/** Records what the user reaches in the app, as events of [Tracking]. */
object TrackingController {

    /** The one controller, for callers that ask for an instance. */
    val instance: TrackingController get() = this

    @JvmStatic
    fun trackDestinationReached() = Tracking.trackEvent("destination_reached")

    /** Records that [fragment]'s screen was shown, under [name] or the screen's class name. */
    @JvmStatic
    fun trackScreen(name: String?, fragment: Fragment) = Tracking.trackEvent("screen:" + (name ?: fragment.javaClass.simpleName))

    fun trackOneMinuteVideo() = Tracking.trackEvent("flight_video_one_minute")

    fun trackVideoCreated() = Tracking.trackEvent("flight_video_created")
}
