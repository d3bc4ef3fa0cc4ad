package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Reads the state of the device's active network.
 */
object ConnectivityUtils {

    /**
     * Downstream bandwidth (kbit/s) below which a connection counts as bad, about 2G speed.
     */
    private const val BAD_BANDWIDTH_KBPS = 150

    private fun activeCapabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean =
        activeCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /**
     * True when no network is available or the active one is slower than [BAD_BANDWIDTH_KBPS].
     */
    @JvmStatic
    fun isBadNetworkConnection(context: Context): Boolean {
        val capabilities = activeCapabilities(context)
        return capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            capabilities.linkDownstreamBandwidthKbps < BAD_BANDWIDTH_KBPS
    }

    /**
     * Whether the active network runs over Wi-Fi.
     */
    @JvmStatic
    fun isWifiAvailable(context: Context): Boolean =
        activeCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}
