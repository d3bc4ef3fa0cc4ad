/*
 * Clearing the shown_hints preferences file forgets every hint the user has seen; apply writes to
 * disk asynchronously.
 */
package com.zendelix.showcase.settings

import android.content.Context

/** Which onboarding hints the user has seen and need not see again; [reset] shows them again. */
class ShownHintsStore(context: Context) {

    private val preferences = context.getSharedPreferences("shown_hints", Context.MODE_PRIVATE)

    fun reset() {
        preferences.edit().clear().apply()
    }
}
