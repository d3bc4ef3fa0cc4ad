/*
 * A LiveData for one object read from a repository, read again whenever a local broadcast matching
 * any of the given filters arrives while the LiveData has active observers. Becoming active
 * registers one receiver for every filter and reads at once. Becoming inactive unregisters it, so
 * no reads happen while nothing observes. Subclasses supply modifyData.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * One object, [ooiId] from the repository or else from the foreign one, or any object of the
 * repository without an id; read again while observed whenever one of [intentFilters] is broadcast.
 */
abstract class OoiLiveData<T : Any>(
    private val application: Application,
    private val repository: Repository<T>,
    private val foreignRepository: Repository<T>,
    private val ooiId: String?,
    @Suppress("UNUSED_PARAMETER") initialArgs: Bundle?,
    private val intentFilters: Array<IntentFilter>,
) : LiveData<T>() {

    /**
     * One receiver serves every filter, so the single unregisterReceiver call in onInactive
     * removes all of its registrations.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = read()
    }

    /** [data] changed by [block] on its builder. */
    abstract fun modifyData(data: T, block: (builder: OoiDetailedBuilder<*, *>) -> Unit): T

    override fun onActive() {
        val broadcasts = LocalBroadcastManager.getInstance(application)
        intentFilters.forEach { broadcasts.registerReceiver(receiver, it) }
        read()
    }

    override fun onInactive() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver)
    }

    private fun read() {
        // With an id, the local repository wins and the foreign one is asked only on a miss; if
        // both miss, the value becomes null.
        value = if (ooiId == null) repository.any() else repository.get(ooiId) ?: foreignRepository.get(ooiId)
    }
}
