package com.zendelix.showcase

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.preference.PreferenceManager
import de.alpstein.alpregio.Schwarzwald.R

/**
 * The developer options: on in debuggable builds. Log writing follows its setting as it was when
 * the app started.
 */
class DeveloperSettings(private val context: Context) {

    init {
        logWritingEnabled = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.preference_key_app_developer_write_log), false)
    }

    fun isDeveloperModeEnabled(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Whether the map configuration is loaded afresh whenever the user is. */
    fun isForceReloadEnabled(): Boolean = isDeveloperModeEnabled() && PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.preference_key_app_developer_force_reload_maps), false)

    /** Whether the buddy beacon may send every few seconds, for trying it out. */
    fun isShortIntervalEnabled(): Boolean = isDeveloperModeEnabled() && PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.preference_key_app_developer_buddybeacon_short_interval), false)

    companion object {
        private var logWritingEnabled = false

        @JvmStatic
        fun isLogWritingEnabled(): Boolean = logWritingEnabled
    }
}
