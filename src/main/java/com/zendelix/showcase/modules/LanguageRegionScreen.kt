/*
 * Builds a settings module that opens the nested preference screen whose key is the language and
 * region string resource.
 */
package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.SettingsHost
import de.alpstein.alpregio.Schwarzwald.R

/** The language and region page: the settings module on the language and region screen. */
object LanguageRegionScreen {

    @JvmStatic
    fun newInstance(): ModuleFragment = SettingsHost.newInstance(R.string.preference_key_app_language_region)
}
