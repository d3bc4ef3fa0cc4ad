/*
 * Writes each event name as one info line under the "Tracking" log tag.
 */
package com.zendelix.showcase

import android.util.Log

/** Records what the user does; here the events go to the log. */
object Tracking {

    @JvmStatic
    fun trackEvent(event: String) {
        Log.i("Tracking", event)
    }
}
