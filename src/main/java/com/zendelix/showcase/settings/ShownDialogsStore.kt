/*
 * Clearing the shown_dialogs preferences file forgets every dialog the user has seen; apply writes
 * to disk asynchronously.
 */
package com.zendelix.showcase.settings

import android.content.Context

/** Which dialogs the user has seen and need not see again; [reset] shows them all again. */
class ShownDialogsStore(context: Context) {

    private val preferences = context.getSharedPreferences("shown_dialogs", Context.MODE_PRIVATE)

    fun reset() {
        preferences.edit().clear().apply()
    }
}
