package com.zendelix.showcase

/** Records what the user reaches in the app, as events of [Tracking]. */
object TrackingController {

    @JvmStatic
    fun trackDestinationReached() = Tracking.trackEvent("destination_reached")
}
