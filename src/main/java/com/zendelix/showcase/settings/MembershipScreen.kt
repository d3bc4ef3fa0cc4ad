package com.zendelix.showcase.settings

import com.zendelix.showcase.framework.ModuleFragment
import de.alpstein.alpregio.Schwarzwald.R

/** The membership page: the settings module on the membership screen. */
object MembershipScreen {

    @JvmStatic
    fun newInstance(): ModuleFragment = SettingsHost.newInstance(R.string.preference_key_account_membership_screen)
}
