/*
 * Sets up the SDK at process start with an API server chosen from the developer preferences. It
 * then creates the shared DeveloperSettings and registers the notification channels. It also owns
 * a NavigationAccess. The companion hands that out, like the developer settings, through the
 * application context, and gives null for a context whose application is not this class.
 */
package com.zendelix.showcase

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.Configuration.ApiServer
import com.zendelix.sdk.OA
import com.zendelix.showcase.membership.NavigationAccess
import de.alpstein.alpregio.Schwarzwald.R

/** The app's process: sets up what the modules share when it starts. */
class OAApplication : Application() {

    private var developerSettings: DeveloperSettings? = null
    /**
     * Created together with the application object, so it exists before onCreate has run.
     */
    private val navigationAccess = NavigationAccess(this)

    override fun onCreate() {
        super.onCreate()
        OA.setup(this, Configuration(apiServer()))
        developerSettings = DeveloperSettings(this)
        // Notification channels exist only from API 26; older versions post notifications without
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel(getString(R.string.notification_channel_offline_downloads_id), getString(R.string.my_downloads), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(getString(R.string.notification_channel_tracking_id), getString(R.string.notification_channel_tracking), NotificationManager.IMPORTANCE_LOW),
            ))
        }
    }

    /**
     * The API server the developer preferences choose. The default entry, an unknown value and the
     * custom entry without a hostname mean production.
     */
    private fun apiServer(): ApiServer {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val hostname = preferences.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null)
        // Compares the stored choice with each preference value; a missing preference (null)
        // matches none and falls to production. For the custom entry the hostname is trimmed
        // first. A hostname that is null or only spaces, such as "   ", also gives production.
        return when (preferences.getString(getString(R.string.preference_key_app_developer_api_server), null)) {
            getString(R.string.preference_value_app_developer_api_server_approval) -> ApiServer.approval()
            getString(R.string.preference_value_app_developer_api_server_development) -> ApiServer.development()
            getString(R.string.preference_value_app_developer_api_server_other) ->
                if (hostname.isNullOrBlank()) ApiServer.production() else ApiServer.custom(hostname.trim())
            else -> ApiServer.production()
        }
    }

    companion object {
        /** Who may navigate; null outside the app. */
        @JvmStatic
        fun reactComponent(context: Context): NavigationAccess? = (context.applicationContext as? OAApplication)?.navigationAccess

        /**
         * Gives null for a null context, and until onCreate has created the settings.
         */
        @JvmStatic
        fun getDeveloperSettings(context: Context?): DeveloperSettings? =
            (context?.applicationContext as? OAApplication)?.developerSettings
    }
}
