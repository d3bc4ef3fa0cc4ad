/*
 * Passes the Firebase messaging token to a callback that Java can implement, calling it at once on
 * the calling thread. It also reports from a boolean resource whether this build uses push
 * messages at all.
 */
package com.zendelix.showcase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import de.alpstein.alpregio.Schwarzwald.R

/** The token under which this installation receives push messages. */
class PushTokenProvider private constructor(private val context: Context) {

    fun interface TokenCallback {
        fun onToken(token: String?)
    }

    fun requestToken(callback: TokenCallback) {
        callback.onToken(FirebaseMessaging.getInstance(context).token)
    }

    companion object {
        /**
         * Wraps the application context, so the provider never holds an activity.
         */
        fun getInstance(context: Context) = PushTokenProvider(context.applicationContext)

        /** Whether this build receives push messages. */
        @JvmStatic
        fun isEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.push__enabled)
    }
}
