/*
 * Keeps each offline content type in its own private SharedPreferences file, offline_ooi or
 * offline_map. The stored values, turned into strings and sorted, are the names that get shown.
 */
package com.zendelix.showcase.offline

import android.content.Context
import android.content.SharedPreferences

/** What this device keeps for use without a network, by type. */
object OfflineContent {

    enum class Type { OOI, MAP }

    /** The names of the stored content of [type]. */
    @JvmStatic
    fun names(context: Context, type: Type): List<String> = store(context, type).all.values.map { it.toString() }.sorted()

    /** Where the stored content of [type] is listed. */
    fun store(context: Context, type: Type): SharedPreferences = context.getSharedPreferences("offline_${type.name.lowercase()}", Context.MODE_PRIVATE)
}
