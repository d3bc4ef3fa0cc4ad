package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.SettingsHost
import de.alpstein.alpregio.Schwarzwald.R

/** The privacy page: the settings module on the privacy screen. */
object PrivacyScreen {

    @JvmStatic
    fun newInstance(): ModuleFragment = SettingsHost.newInstance(R.string.preference_key_app_privacy_screen)
}
