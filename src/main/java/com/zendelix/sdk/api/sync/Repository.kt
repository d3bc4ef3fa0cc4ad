/*
 * Stores objects of one Repository.Type as JSON strings in a private SharedPreferences file named
 * after the type, one entry per id. It reads them back into objectType through the shared
 * validating mapper. store and delete write first and then send a local broadcast addressed by
 * type and id. The nested Broadcast builds matching IntentFilters so listeners can hear one id or
 * all of them.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.PatternMatcher
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.ApiRequest

/**
 * The objects of one type that this device holds, by id, as the sync leaves them. Storing or
 * deleting one is broadcast locally (see [Broadcast]).
 */
class Repository<T : Any> internal constructor(private val context: Context, private val type: Type, private val objectType: Class<T>) {

    private val preferences = context.getSharedPreferences("repository_${type.name.lowercase()}", Context.MODE_PRIVATE)

    /** How many objects the repository holds. */
    val count: Int get() = preferences.all.size

    /**
     * Reads the count off the main thread when run through ApiRequest.async.
     */
    fun getCountRequest(): ApiRequest<Int> = ApiRequest { count }

    /** The objects the repository holds, as their JSON. */
    val values: List<String> get() = preferences.all.values.map { it.toString() }

    /** The object [id]; null when the repository does not hold it. */
    fun get(id: String): T? = preferences.getString(id, null)?.let(::read)

    /** One of the objects the repository holds; null when it holds none. */
    fun any(): T? = values.firstOrNull()?.let(::read)

    fun store(id: String, json: String) {
        // commit writes before the broadcast goes out, so a receiver that reads the repository
        // already sees the change.
        preferences.edit().putString(id, json).commit()
        Broadcast.send(context, Broadcast.ACTION_UPDATE, type, id)
    }

    fun delete(id: String) {
        preferences.edit().remove(id).commit()
        Broadcast.send(context, Broadcast.ACTION_DELETE, type, id)
    }

    internal fun clear() {
        // Clearing sends no broadcast for the removed objects.
        preferences.edit().clear().apply()
    }

    private fun read(json: String): T = ObjectMappers.getSharedValidatingMapper().readValue(json, objectType)

    enum class Type {
        PURCHASES, SOCIAL_FOLLOWERS, SOCIAL_FOLLOWING, MY_MAP,
        TOURS, PLANS, TRACKS, FOREIGN_TRACKS, POIS, FACILITY_LOCATIONS, FACILITY_TASKS, CONDITIONS, IMAGES, LISTS
    }

    /** The local broadcasts of stored and deleted objects, addressed "repository://<type>/<id>". */
    object Broadcast {
        internal const val ACTION_UPDATE = "com.zendelix.sdk.api.sync.ACTION_REPOSITORY_UPDATE"
        internal const val ACTION_DELETE = "com.zendelix.sdk.api.sync.ACTION_REPOSITORY_DELETE"

        /** Hears objects [id] of [type] being stored; "*" hears every id. */
        @JvmStatic
        fun createUpdateIntentFilterFor(type: Type, id: String) = filter(ACTION_UPDATE, type, id)

        /** Hears objects [id] of [type] being deleted; "*" hears every id. */
        @JvmStatic
        fun createDeleteIntentFilterFor(type: Type, id: String) = filter(ACTION_DELETE, type, id)

        private fun filter(action: String, type: Type, id: String) = IntentFilter(action).apply {
            addDataScheme(SCHEME)
            addDataAuthority(type.name.lowercase(), null)
            if (id == "*") addDataPath("/.*", PatternMatcher.PATTERN_SIMPLE_GLOB) else addDataPath("/$id", PatternMatcher.PATTERN_LITERAL)
        }

        internal fun send(context: Context, action: String, type: Type, id: String) {
            // The URI uses the lowercased type name as authority and the id as path, the parts the
            // filters above match on.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action, Uri.parse("$SCHEME://${type.name.lowercase()}/$id")))
        }

        private const val SCHEME = "repository"
    }
}
