/*
 * Owns one Repository per Repository.Type, the sync's stored state and the sync settings for an
 * application. TRACKS and FOREIGN_TRACKS read their JSON as Track and every other type as
 * JsonNode, which is why the casts in tracks and foreignTracks hold. reset clears every repository
 * and then the SyncManager. The SyncManager's status LiveData and reset broadcast then tell
 * observers that the data is gone.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.objects.ooi.verbose.Track
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.logging.FileLogger
import com.zendelix.sdk.logging.Logger
import com.zendelix.framework.util.SingletonHolder

/**
 * The repositories of the signed-in user's data on this device, and their sync.
 */
class RepositoryManager private constructor(private val context: Context) {

    /**
     * Built eagerly, so every type has a repository and getValue in repository never fails.
     */
    private val repositories = Repository.Type.values().associateWith {
        when (it) {
            Repository.Type.TRACKS, Repository.Type.FOREIGN_TRACKS -> Repository(context, it, Track::class.java)
            else -> Repository(context, it, JsonNode::class.java)
        }
    }
    private val syncManager = SyncManager(context)

    val purchases get() = repository(Repository.Type.PURCHASES)
    val socialFollowers get() = repository(Repository.Type.SOCIAL_FOLLOWERS)
    val socialFollowing get() = repository(Repository.Type.SOCIAL_FOLLOWING)

    @Suppress("UNCHECKED_CAST")
    val tracks get() = repository(Repository.Type.TRACKS) as Repository<Track>

    @Suppress("UNCHECKED_CAST")
    val foreignTracks get() = repository(Repository.Type.FOREIGN_TRACKS) as Repository<Track>

    fun getMyMap() = repository(Repository.Type.MY_MAP)

    /**
     * Callers that need the typed Repository<Track> use tracks or foreignTracks instead.
     */
    fun repository(type: Repository.Type): Repository<*> = repositories.getValue(type)

    fun getSyncManager() = syncManager

    private val settings get() = context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    fun set(setting: BoolSyncSetting, value: Boolean) {
        settings.edit().putBoolean(setting.name, value).apply()
    }

    /**
     * A setting never stored reads as false.
     */
    fun get(setting: BoolSyncSetting): Boolean = settings.getBoolean(setting.name, false)

    /**
     * The log of the sync: its file while [BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE] is on.
     */
    fun getSyncLogger(): Logger = if (get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE)) FileLogger("sync.log") else Logger()

    /**
     * Removes the synced data from this device, so that the next sync loads all of it again.
     */
    fun reset() {
        // Repository.clear sends no per-object broadcasts, so observers learn of the wipe from the
        // broadcast that syncManager.reset sends afterwards.
        repositories.values.forEach { it.clear() }
        syncManager.reset()
    }

    enum class BoolSyncSetting { SYNC_IMAGES_WITH_MOBILE_DATA, WRITE_SYNC_LOG_TO_FILE }

    class SyncManager internal constructor(private val context: Context) {
        private val preferences = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
        /**
         * The status starts from the stored last-complete-sync value and is never running at
         * construction.
         */
        private val status = MutableLiveData(SyncStatus(preferences.getString(LAST_COMPLETE_SYNC, null), false))

        /**
         * Not running, and complete as of the last completed sync that this device recorded.
         */
        val syncStatusLiveData: LiveData<SyncStatus> = status

        internal fun reset() {
            preferences.edit().remove(LAST_COMPLETE_SYNC).apply()
            // LiveData.setValue must be called on the main thread, so reset must be too.
            status.value = SyncStatus(null, false)
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_SYNC_MANAGER_RESET))
        }

        companion object {
            private const val LAST_COMPLETE_SYNC = "last_complete_sync"

            /** Broadcast locally when the synced data is removed to be loaded again. */
            const val ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"
        }
    }

    companion object {
        /**
         * The manager keeps the context it is built with, so instance passes the application
         * context when there is one.
         */
        private val instances = SingletonHolder(::RepositoryManager)

        /**
         * The repositories of [context]'s application.
         */
        @JvmStatic
        fun instance(context: Context): RepositoryManager = instances.getInstance(context.applicationContext ?: context)
    }
}
