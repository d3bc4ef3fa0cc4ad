/*
 * Combines the current user and the project's map configuration into one UserMaps value, with a
 * single instance per process. User emissions drive loading: the user source compares the
 * membership level and last-modified timestamp against copies kept in SharedPreferences, and
 * reloads the configuration without cache when either differs or developer settings force it, or
 * does one cached load the first time. Each loaded configuration emits a new UserMaps, stores the
 * timestamp and hands the maps to OfflineMapsManager, whose callback saves the new level and
 * clears the map cache. A missing configuration schedules a retry on a main-thread handler.
 * userLoaded must be true before any load runs.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.util.SingletonHolder
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.Log
import com.zendelix.showcase.map.data.MapCacheManager
import com.zendelix.showcase.map.data.UserMaps
import com.zendelix.showcase.offline.OfflineMapsManager

/**
 * The constructor is private, so the companion object, built on SingletonHolder with
 * ::UserMapsLiveData, is the only way to get an instance.
 */
class UserMapsLiveData private constructor(application: Application) :
    ResourceLiveData<UserMaps>(application) {

    // The current user
    private val userLiveData = UserLiveData.factory.getInstance(application)

    /**
     * A failed load sets the previous value again, so the configuration source still fires; that
     * value stays null until the first success, which is what sends it into the retry path.
     */
    private val mapConfigurationLiveData = MapConfigurationLiveData()

    // Keeps track of the user level and last modified date from the last known User
    private val userCache = UserCache(application)

    /**
     * Used only for delayed retries; clearing its queue cancels any pending retry.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set before the first load or reload, and checked by both load methods and the configuration
     * source, each of which throws IllegalStateException while it is false.
     */
    private var userLoaded = false
    /**
     * Counts fast retries and is never reset, so after 10 of them every later retry waits 15 s,
     * even with network.
     */
    private var retryCount = 0

    init {
        // Only the first matching branch runs, so each user emission starts at most one load.
        addSource(userLiveData) { data: User? ->
            val lastKnownUserLevel = userCache.getUserProLevel()
            val lastKnownUserLastModifiedAt = userCache.getUserLastModifiedAt()

            // -1 stands for a missing user or level; the stored default is Int.MIN_VALUE, so on a
            // first run, or after clearUserCache, even -1 differs and forces a reload.
            val currentUserLevel = data?.membership?.level ?: -1

            val currentUserLastModifiedAt = data?.meta?.timestamp?.lastModifiedAt

            Log.d(
                "UserMapsLiveData",
                "UserLiveData callback: proLevel:$currentUserLevel, lastModifiedAt:$currentUserLastModifiedAt"
            )

            // The saved level only changes in the OfflineMapsManager callback, so until that
            // callback runs, every user emission takes this branch and reloads again.
            if (lastKnownUserLevel != currentUserLevel) {
                Log.d(
                    "UserMapsLiveData",
                    "UserLiveData callback: user proLevel changed: current:$currentUserLevel, lastKnownl=$lastKnownUserLevel"
                )
                userLoaded = true
                mapConfigurationLiveData.reload(currentUserLevel)
            } else if (lastKnownUserLastModifiedAt != currentUserLastModifiedAt) {
                Log.d(
                    "UserMapsLiveData",
                    "UserLiveData callback: user lastModifiedAt changed: current:$currentUserLastModifiedAt, lastKnown=$lastKnownUserLastModifiedAt"
                )
                userLoaded = true
                mapConfigurationLiveData.reload(currentUserLevel)
            } else if (OAApplication.getDeveloperSettings(application)
                    ?.isForceReloadEnabled() == true
            ) {
                Log.d(
                    "UserMapsLiveData",
                    "UserLiveData callback: Force reload via developer settings with user level:$currentUserLevel"
                )
                userLoaded = true
                mapConfigurationLiveData.reload(currentUserLevel)
            } else if (!userLoaded) {
                Log.d("UserMapsLiveData", "UserLiveData callback: !userLoaded")
                userLoaded = true
                mapConfigurationLiveData.load(userProLevel = currentUserLevel)
            }
        }

        addSource(mapConfigurationLiveData) { mapConfiguration: MapConfiguration? ->
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Log.d("UserMapsLiveData", "Configuration callback")

            mapConfiguration?.let {
                // A configuration arrived, so any queued retry is dropped.
                handler.removeCallbacksAndMessages(null)

                Log.d(
                    "UserMapsLiveData",
                    "Configuration callback: userLoaded and configuration!=nil"
                )

                // userLiveData.value may be null here and is passed on as it is.
                val userMaps = UserMaps(userLiveData.value, it)

                // emit the new UserMaps
                value = userMaps

                // save last updated timestamp
                val currentUserLastModifiedAt = userLiveData.value?.meta?.timestamp?.lastModifiedAt
                userCache.setUserLastModifiedAt(currentUserLastModifiedAt)

                // check if we need to clear cache because of user level change
                val lastKnownUserLevel = userCache.getUserProLevel()
                val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                // The level is read from the cache before the callback runs, so the callback
                // compares it with the level from this emission.
                OfflineMapsManager.update(
                    application,
                    userMaps,
                    lastKnownUserLevel,
                    currentUserLevel
                ) {
                    // Only on a real level change does the callback save the new level, clear the
                    // map cache and emit the same UserMaps again.
                    if (lastKnownUserLevel != currentUserLevel) {
                        userCache.setUserProLevel(currentUserLevel)
                        MapCacheManager.get(application).clear()
                        value = userMaps
                        Log.d(
                            "MapConfigurationLiveData",
                            "async-callback: userLevelChanged: currentUserLevel:$currentUserLevel, lastKnownUserLevel=$lastKnownUserLevel"
                        )
                    }
                }
            } ?: run {
                // failed to load the map configuration, retry once again after a few seconds
                Log.e(
                    "UserMapsLiveData",
                    "Configuration callback: failed to load mapConfiguration: nil"
                )
                // Example: with network and retryCount 3, the count becomes 4 and the retry runs
                // after 5000 ms; offline, or with retryCount at 10, it waits 15000 ms and does not
                // count.
                val retryDelay: Long =
                    if (ConnectivityUtils.isNetworkAvailable(application) && retryCount < 10) {
                        // retry within 5 seconds given there is a network connection
                        // only try max many times
                        retryCount++
                        5000L
                    } else {
                        // if we are offline for some reason, try every 15 seconds
                        // or if we failed to many times retry in 15 seconds
                        15000L
                    }

                // At most one retry stays queued, since each failure drops the previous one.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    // The level is read when the retry runs, not taken from the failed attempt.
                    val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                    mapConfigurationLiveData.reload(currentUserLevel)
                }, retryDelay)
            }
        }
    }

    /**
     * Inner class, so it reads the outer userLoaded.
     */
    private inner class MapConfigurationLiveData : MutableLiveData<MapConfiguration?>() {

        // Loads the map configuration with the given caching options, keeping the old value on failure
        fun load(
            cachingOptions: CachingOptions =
                CachingOptions
                    .builder()
                    .maxStale(86400)
                    .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                    .build(),
            userProLevel: Int
        ) {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Log.d(
                "MapConfigurationLiveData",
                "loadConfiguration: userProLevel?$userProLevel"
            )

            oa.cancel()
            oa.projectX().mapConfiguration(cachingOptions).async {
                Log.d(
                    "MapConfigurationLiveData",
                    "loadConfiguration async-callback: userProLevel?$userProLevel, config!=null?${it != null}"
                )

                // Keeps the old configuration when the result is null, but still sets the value,
                // so observers are notified either way.
                value = it ?: value
            }
        }

        /**
         * Used by every change-driven load and every retry; it differs from a plain load only in
         * passing no-stale UPDATE caching options.
         */
        fun reload(userProLevel: Int) {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Log.d(
                "MapConfigurationLiveData",
                "reloadConfiguration: userProLevel $userProLevel"
            )

            // reload new configuration
            load(
                cachingOptions = CachingOptions
                    .builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .build(),
                userProLevel
            )
        }
    }

    /**
     * Keeps the last seen level and timestamp in the private "user_cache_settings" preferences, so
     * the comparisons still work after a process restart; writes use apply, so they are written
     * asynchronously.
     */
    private class UserCache(context: Context) {

        private val preferences: SharedPreferences =
            context.getSharedPreferences("user_cache_settings", Context.MODE_PRIVATE)

        fun getUserProLevel(): Int {
            // Int.MIN_VALUE means nothing has been stored yet and never equals the -1 used for a
            // missing level.
            return preferences.getInt(USER_PRO_LEVEL, Int.MIN_VALUE)
        }

        fun setUserProLevel(proLevel: Int) {
            preferences.edit()
                .putInt(USER_PRO_LEVEL, proLevel)
                .apply()
        }

        fun getUserLastModifiedAt(): String? {
            return preferences.getString(USER_LAST_MODIFIED_AT, null)
        }

        fun setUserLastModifiedAt(lastModifiedAt: String?) {
            preferences.edit()
                .putString(USER_LAST_MODIFIED_AT, lastModifiedAt)
                .apply()
        }

        fun clear() {
            preferences.edit().clear().apply()
        }

        companion object {
            private const val USER_PRO_LEVEL = "user_pro_level"
            private const val USER_LAST_MODIFIED_AT = "user_last_modified_at"
        }
    }

    /**
     * Removes both stored values, so the next user emission sees a level change and reloads.
     */
    fun clearUserCache() {
        userCache.clear()
    }

    companion object : SingletonHolder<UserMapsLiveData, Application>(::UserMapsLiveData)
}
