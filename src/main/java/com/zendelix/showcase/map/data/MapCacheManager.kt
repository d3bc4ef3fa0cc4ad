/*
 * Clears the Mapbox offline manager's ambient cache with no callback, so neither completion nor
 * errors are reported.
 */
package com.zendelix.showcase.map.data

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineManager

/** The map renderer's cache of the maps it has shown. */
class MapCacheManager private constructor(private val context: Context) {

    fun clear() {
        OfflineManager.getInstance(context).clearAmbientCache(null)
    }

    companion object {
        /**
         * Each call makes a new instance bound to the application context, so no activity is held.
         */
        @JvmStatic
        fun get(context: Context) = MapCacheManager(context.applicationContext)
    }
}
