package com.zendelix.showcase.settings

import android.content.Context
import android.os.Build
import com.zendelix.sdk.OA
import de.alpstein.alpregio.Schwarzwald.R

/** This build's version. */
object VersionInfo {

    private const val VERSION_NAME = "3.8.5"
    private const val VERSION_CODE = 2678924

    @JvmStatic
    fun getShortVersion(): String = "$VERSION_NAME ($VERSION_CODE)"

    /** The version with what it runs on, one fact a line. */
    @JvmStatic
    fun getDetails(context: Context): String = listOf(
        context.getString(R.string.app_name) + " " + getShortVersion(),
        "Package: " + context.packageName,
        "API server: " + (OA.sharedConfiguration?.apiServer?.value ?: "-"),
        "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
        "Device: " + Build.MANUFACTURER + " " + Build.MODEL,
    ).joinToString("\n")
}
