/*
 * Clearing the shown_tips preferences file forgets every tooltip the user has seen; apply writes
 * asynchronously.
 */
package com.zendelix.showcase.tips

import android.content.Context

/** Which tooltips the user has seen and need not see again; [reset] shows them again. */
class ShownTipsStore(context: Context) {

    private val preferences = context.getSharedPreferences("shown_tips", Context.MODE_PRIVATE)

    fun reset() {
        preferences.edit().clear().apply()
    }
}
