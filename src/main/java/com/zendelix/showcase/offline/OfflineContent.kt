package com.zendelix.showcase.offline

import android.content.Context

/** What this device keeps for use without a network, by type. */
object OfflineContent {

    enum class Type { OOI, MAP }

    /** The names of the stored content of [type]. */
    @JvmStatic
    fun names(context: Context, type: Type): List<String> =
        context.getSharedPreferences("offline_${type.name.lowercase()}", Context.MODE_PRIVATE).all.values.map { it.toString() }.sorted()
}
