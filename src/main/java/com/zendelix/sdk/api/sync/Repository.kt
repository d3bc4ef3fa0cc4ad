package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.api.coroutine.ApiRequest

/**
 * The objects of one type that this device holds, by id, as the sync leaves them.
 */
class Repository internal constructor(context: Context, type: Type) {

    private val preferences = context.getSharedPreferences("repository_${type.name.lowercase()}", Context.MODE_PRIVATE)

    /** How many objects the repository holds. */
    val count: Int get() = preferences.all.size

    fun getCountRequest(): ApiRequest<Int> = ApiRequest { count }

    /** The objects the repository holds, as their JSON. */
    val values: List<String> get() = preferences.all.values.map { it.toString() }

    internal fun clear() {
        preferences.edit().clear().apply()
    }

    enum class Type {
        PURCHASES, SOCIAL_FOLLOWERS, SOCIAL_FOLLOWING, MY_MAP,
        TOURS, PLANS, TRACKS, POIS, FACILITY_LOCATIONS, FACILITY_TASKS, CONDITIONS, IMAGES, LISTS
    }
}
