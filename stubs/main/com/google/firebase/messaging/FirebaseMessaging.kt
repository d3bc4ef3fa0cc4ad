// Stand-in for Firebase Cloud Messaging, which needs Google Play services: not the library's API,
// only what the app's token providers ask, one token per installation of the app.
package com.google.firebase.messaging

import android.content.Context
import java.util.UUID

class FirebaseMessaging private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)

    /** This installation's token, made at the first call. */
    val token: String
        /**
         * Returns a String at once; the library's getToken returns a Task.
         */
        @Synchronized get() = preferences.getString("token", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseMessaging(context.applicationContext)
    }
}
