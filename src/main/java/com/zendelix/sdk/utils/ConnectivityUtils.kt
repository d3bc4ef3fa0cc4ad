/*
 * Answers network questions from the active connection only; every check goes through
 * activeNetwork(), which treats a connecting or missing network as none.
 */
package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Reads the state of the device's active network.
 */
@Suppress("DEPRECATION") // NetworkInfo is the one network API of every supported level (minSdk 21).
object ConnectivityUtils {

    /**
     * Mobile network types of 2G speed.
     */
    private val SLOW_MOBILE_TYPES = setOf(
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN
    )

    /**
     * Null when the service isn't a ConnectivityManager, there is no active network, or it isn't
     * connected yet.
     */
    private fun activeNetwork(context: Context): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.takeIf { it.isConnected }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = activeNetwork(context) != null

    /**
     * True when no network is connected, or the active one is a mobile network of 2G speed.
     */
    @JvmStatic
    fun isBadNetworkConnection(context: Context): Boolean {
        // No network counts as bad, so this also returns true when offline.
        val network = activeNetwork(context) ?: return true
        // E.g. mobile EDGE gives true, mobile LTE false, and Wi-Fi false whatever its speed.
        return network.type == ConnectivityManager.TYPE_MOBILE && network.subtype in SLOW_MOBILE_TYPES
    }

    /**
     * Whether the active network is a connected Wi-Fi.
     */
    @JvmStatic
    fun isWifiAvailable(context: Context): Boolean = activeNetwork(context)?.type == ConnectivityManager.TYPE_WIFI
}
