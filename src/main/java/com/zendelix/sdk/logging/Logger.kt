/*
 * The static error writes straight to Android's log at error level.
 */
package com.zendelix.sdk.logging

import android.util.Log

/** Where the SDK writes what it does. */
open class Logger {

    companion object {
        @JvmStatic
        fun error(tag: String, message: String) {
            Log.e(tag, message)
        }
    }
}
