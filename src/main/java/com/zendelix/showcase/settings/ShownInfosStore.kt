/*
 * Clearing the shown_infos preferences file forgets every info note the user has seen; apply
 * writes to disk asynchronously.
 */
package com.zendelix.showcase.settings

import android.content.Context

/** Which info notes the user has seen and need not see again; [reset] shows them again. */
class ShownInfosStore(context: Context) {

    private val preferences = context.getSharedPreferences("shown_infos", Context.MODE_PRIVATE)

    fun reset() {
        preferences.edit().clear().apply()
    }
}
