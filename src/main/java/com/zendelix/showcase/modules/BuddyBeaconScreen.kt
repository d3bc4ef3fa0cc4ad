/*
 * Builds a settings module that opens the nested preference screen whose key is the buddy beacon
 * string resource.
 */
package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.SettingsHost
import de.alpstein.alpregio.Schwarzwald.R

/** The buddy beacon page: the settings module on the buddy beacon screen. */
object BuddyBeaconScreen {

    @JvmStatic
    fun newInstance(): ModuleFragment = SettingsHost.newInstance(R.string.preference_key_app_buddybeacon_screen)
}
