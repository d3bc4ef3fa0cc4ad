/*
 * Hands the Firebase messaging token to a callback, which runs at once on the calling thread;
 * instances hold only the application context.
 */
package com.zendelix.showcase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/** The token under which this installation takes part in A/B tests. */
class FirebaseTokenProvider private constructor(private val context: Context) {

    fun requestToken(callback: (String?) -> Unit) {
        callback(FirebaseMessaging.getInstance(context).token)
    }

    companion object {
        fun getInstance(context: Context) = FirebaseTokenProvider(context.applicationContext)
    }
}
