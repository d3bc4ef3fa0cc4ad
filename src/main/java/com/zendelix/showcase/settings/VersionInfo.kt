/*
 * Builds version text. The short form is the version name followed by the code in parentheses. The
 * details start with the app name and the short form, then add one "description: value" line per
 * device statistic, with "-" for a null value.
 */
package com.zendelix.showcase.settings

import android.content.Context
import com.zendelix.sdk.api.util.DeviceStatistic.*
import de.alpstein.alpregio.Schwarzwald.R

/** This build's version. */
object VersionInfo {

    private const val VERSION_NAME = "3.8.5"
    private const val VERSION_CODE = 2678924

    @JvmStatic
    fun getShortVersion(): String = "$VERSION_NAME ($VERSION_CODE)"

    /** The version with what it runs on, one fact a line. */
    @JvmStatic
    fun getDetails(context: Context): String = (listOf(context.getString(R.string.app_name) + " " + getShortVersion()) +
        listOf(APP_PACKAGE_NAME, API_HOSTNAME, ANDROID_RELEASE_NAME, ANDROID_API_LEVEL, DEVICE_MANUFACTURER, DEVICE_MODEL)
            .map { it.getDescription() + ": " + (it.getStatistic(context) ?: "-") }).joinToString("\n")
}
