/*
 * Sends each message both to Logcat and to the app's own log through DeveloperSettings, passing
 * the level along.
 */
package com.zendelix.showcase.framework

import com.zendelix.showcase.DeveloperSettings

/** The app's log: Android's, and the app's log file as [DeveloperSettings.writeLog] allows. */
object Log {

    @JvmStatic
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
        // The file line joins tag and message, for example "Map: loaded", since writeLog gets no
        // separate tag.
        DeveloperSettings.writeLog(android.util.Log.DEBUG, "$tag: $message")
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
        DeveloperSettings.writeLog(android.util.Log.ERROR, "$tag: $message")
    }
}
