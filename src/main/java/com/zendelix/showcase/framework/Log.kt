package com.zendelix.showcase.framework

/** The app's log. */
object Log {

    @JvmStatic
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
