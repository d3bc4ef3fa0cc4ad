package com.zendelix.sdk.api.sync

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The repositories of the signed-in user's data on this device, and their sync.
 */
class RepositoryManager private constructor(private val context: Context) {

    private val repositories = Repository.Type.values().associateWith { Repository(context, it) }
    private val syncManager = SyncManager(context)

    val purchases get() = repository(Repository.Type.PURCHASES)
    val socialFollowers get() = repository(Repository.Type.SOCIAL_FOLLOWERS)
    val socialFollowing get() = repository(Repository.Type.SOCIAL_FOLLOWING)

    fun getMyMap() = repository(Repository.Type.MY_MAP)

    fun repository(type: Repository.Type): Repository = repositories.getValue(type)

    fun getSyncManager() = syncManager

    class SyncManager internal constructor(context: Context) {
        /**
         * Not running, and complete as of the last completed sync that this device recorded.
         */
        val syncStatusLiveData: LiveData<SyncStatus> = MutableLiveData(
            SyncStatus(context.getSharedPreferences("sync", Context.MODE_PRIVATE).getString("last_complete_sync", null), false)
        )
    }

    companion object {
        private var instance: RepositoryManager? = null

        /**
         * The repositories of [context]'s application.
         */
        @JvmStatic
        @Synchronized
        fun instance(context: Context): RepositoryManager {
            val application = context.applicationContext ?: context
            return instance?.takeIf { it.context === application } ?: RepositoryManager(application).also { instance = it }
        }
    }
}
