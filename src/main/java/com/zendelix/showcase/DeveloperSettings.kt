/*
 * Reads the developer options and writes the optional debug log. An instance takes developer mode
 * from the debuggable flag and checks it before reading two preference switches. Constructing an
 * instance also stores the application context in a shared static field. The static log functions
 * read only that field, so they do nothing until some DeveloperSettings exists, as OAApplication
 * creates in onCreate.
 */
package com.zendelix.showcase

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.preference.PreferenceManager
import com.zendelix.sdk.logging.FileLogger
import de.alpstein.alpregio.Schwarzwald.R

/**
 * The developer options: on in debuggable builds. Log writing and its priority follow their
 * settings.
 */
class DeveloperSettings(private val context: Context) {

    init {
        // Each new instance overwrites the field, always with the application context, never an
        // activity.
        application = context.applicationContext
    }

    fun isDeveloperModeEnabled(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Whether the map configuration is loaded afresh whenever the user is. */
    fun isForceReloadEnabled(): Boolean = isDeveloperModeEnabled() && PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.preference_key_app_developer_force_reload_maps), false)

    /** Whether the buddy beacon may send every few seconds, for trying it out. */
    fun isShortIntervalEnabled(): Boolean = isDeveloperModeEnabled() && PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.preference_key_app_developer_buddybeacon_short_interval), false)

    companion object {
        private var application: Context? = null
        private val logFile = FileLogger("log.txt")

        // Reads only the write-log preference; unlike the instance switches, it does not check the
        // debuggable flag.
        @JvmStatic
        fun isLogWritingEnabled(): Boolean = application?.let {
            PreferenceManager.getDefaultSharedPreferences(it).getBoolean(it.getString(R.string.preference_key_app_developer_write_log), false)
        } == true

        /** Appends [line] to the app's log file while log writing is on and [priority] is at or above the chosen one. */
        @JvmStatic
        fun writeLog(priority: Int, line: String) {
            val context = application?.takeIf { isLogWritingEnabled() } ?: return
            val chosen = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.preference_key_app_developer_log_priority), "Info")
            // The threshold is the chosen entry's index in the priorities array plus Log.VERBOSE
            // (2). An entry at index 2 gives 4, which is Log.INFO. An entry not in the array gives
            // -1 + 2 = 1, so every line is written.
            if (priority >= context.resources.getStringArray(R.array.log_priorities).indexOf(chosen) + Log.VERBOSE) logFile.append(context, line)
        }
    }
}
