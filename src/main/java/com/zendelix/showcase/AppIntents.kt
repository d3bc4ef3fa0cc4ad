/*
 * Builds an intent that opens the launcher activity on a settings screen. The module name, screen
 * key and title go in as extras, which the activity passes to the module.
 */
package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import com.zendelix.showcase.settings.SettingsHost

object AppIntents {

    /** Opens the settings on the screen of [screenKey], titled [title]. */
    @JvmStatic
    fun preferenceScreenIntent(context: Context, screenKey: String, title: String): Intent =
        Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_MODULE, MainActivity.MODULE_SETTINGS)
            .putExtra(SettingsHost.ARG_SCREEN_KEY, screenKey)
            .putExtra(SettingsHost.ARG_TITLE, title)
}
