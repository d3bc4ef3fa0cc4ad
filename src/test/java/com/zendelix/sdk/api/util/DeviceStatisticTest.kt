/*
 * Checks DeviceStatistic's values for the running Robolectric application. It also checks that the
 * API hostname follows the developer server preference read at application start.
 */
package com.zendelix.sdk.api.util

import androidx.preference.PreferenceManager
import com.zendelix.sdk.Configuration.ApiServer
import com.zendelix.showcase.OAApplication
import de.alpstein.alpregio.Schwarzwald.R
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceStatisticTest {

    /**
     * The application is the app's own class, so its onCreate can be run again.
     */
    private val app = RuntimeEnvironment.getApplication() as OAApplication

    @Test
    fun statisticsOfTheStartedAppHoldEveryConstantInOrder() {
        val statistics = DeviceStatistic.getAllStatistics(app)

        // There is one entry per constant, in declaration order.
        assertEquals(DeviceStatistic.values().toList(), statistics.keys.toList())
        assertEquals(ApiServer.production().value, statistics[DeviceStatistic.API_HOSTNAME])
        assertEquals(Locale.getDefault().toString(), statistics[DeviceStatistic.LOCALE])
        assertEquals(app.packageName, statistics[DeviceStatistic.APP_PACKAGE_NAME])
        // Network reads as available in this environment.
        assertEquals("true", statistics[DeviceStatistic.NETWORK_AVAILABLE])
    }

    @Test
    fun apiHostnameFollowsTheDeveloperServerChoiceAtStart() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so the onCreate that runs next reads the new values.
        fun hostnameAfterStart(server: String, hostname: String?): String? {
            preferences.edit().putString(app.getString(R.string.preference_key_app_developer_api_server), server)
                .putString(app.getString(R.string.preference_key_app_developer_api_server_other_hostname), hostname).commit()
            app.onCreate()
            return DeviceStatistic.API_HOSTNAME.getStatistic(app)
        }

        // The space before the custom hostname is dropped.
        assertEquals("127.0.0.1:8080", hostnameAfterStart(app.getString(R.string.preference_value_app_developer_api_server_other), " 127.0.0.1:8080"))
        // An empty custom hostname falls back to production.
        assertEquals(ApiServer.production().value, hostnameAfterStart(app.getString(R.string.preference_value_app_developer_api_server_other), ""))
        // The approval server ignores the custom hostname.
        assertEquals(ApiServer.approval().value, hostnameAfterStart(app.getString(R.string.preference_value_app_developer_api_server_approval), "x"))
        // An unrecognised server value falls back to production.
        assertEquals(ApiServer.production().value, hostnameAfterStart("Default", "x"))
    }
}
