/*
 * Builds a settings module that opens the nested preference screen whose key is the notifications
 * string resource.
 */
package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.SettingsHost
import de.alpstein.alpregio.Schwarzwald.R

/** The notifications page: the settings module on the notifications screen. */
object NotificationsScreen {

    @JvmStatic
    fun newInstance(): ModuleFragment = SettingsHost.newInstance(R.string.preference_key_account_notifications)
}
