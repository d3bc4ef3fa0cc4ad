/*
 * Removes stored map packs when the membership level changes, then always posts onDone to the main
 * looper.
 */
package com.zendelix.showcase.offline

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.zendelix.showcase.map.data.UserMaps

object OfflineMapsManager {

    /**
     * Keeps the stored offline map packs (keys "<map name>/<pack>") to the maps the user may use,
     * then calls [onDone] on the main thread. The levels say whether the user's maps changed.
     */
    @JvmStatic
    fun update(application: Application, userMaps: UserMaps, lastKnownUserLevel: Int, currentUserLevel: Int, onDone: () -> Unit) {
        // With an unchanged level nothing is pruned; only the callback runs.
        if (lastKnownUserLevel != currentUserLevel) {
            val packs = OfflineContent.store(application, OfflineContent.Type.MAP)
            val maps = userMaps.maps.map { it.name }.toSet()
            // A key's map name is the text before the first slash, e.g. "Topo/alps" is removed
            // when Topo is not among the user's maps; a key without a slash is compared whole.
            packs.edit().apply { packs.all.keys.filter { it.substringBefore('/') !in maps }.forEach(::remove) }.apply()
        }
        // Posted even when update runs on the main thread, so onDone always runs later and never
        // inside update.
        Handler(Looper.getMainLooper()).post(onDone)
    }
}
