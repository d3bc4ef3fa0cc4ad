/*
 * Stores the Configuration that the SDK's URL building and fetch read, and wires its request
 * delegate to an OAX instance.
 */
package com.zendelix.sdk

import android.content.Context

/**
 * Holds the SDK's shared configuration.
 */
object OA {

    /**
     * Null until [setup] is called.
     */
    @JvmStatic
    var sharedConfiguration: Configuration? = null
        /**
         * Assigned only by setup, and a second call replaces it.
         */
        private set

    /**
     * Makes [configuration] the shared one and hands its request delegate the SDK instance of
     * [context]'s application.
     */
    @JvmStatic
    fun setup(context: Context, configuration: Configuration) {
        // A delegate that does not implement OARequestDelegate simply gets no OAX.
        sharedConfiguration = configuration
        (configuration.requestDelegate as? OARequestDelegate)?.setOA(OAX(context))
    }
}
