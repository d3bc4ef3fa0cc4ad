/*
 * Reports device, app and SDK-configuration values as strings, one per enum constant, for a given
 * Android Context. getStatistic maps each constant to its source: Build fields, the shared OA
 * configuration, ConnectivityUtils, PowerManager or MemoryUtils, which returns memory sizes
 * already formatted as readable text. getAllStatistics runs getStatistic over every constant, and
 * getDescription supplies a display label for each. No state is kept, so each call reads the
 * current values again.
 */
package com.zendelix.sdk.api.util

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.utils.ConnectivityUtils

/**
 * Enum collecting many device statistics.
 */
enum class DeviceStatistic {

    ANDROID_API_LEVEL,
    ANDROID_RELEASE_NAME,

    API_HOSTNAME,

    APP_BUILD_VERSION_CODE,
    APP_BUILD_VERSION_NAME,
    APP_PACKAGE_NAME,

    BATTERY_LEVEL,

    DEVICE,
    DEVICE_MANUFACTURER,
    DEVICE_MODEL,

    LOCALE,

    MEMORY_AVAILABLE,
    MEMORY_AVAILABLE_PERCENTAGE,
    MEMORY_TOTAL,

    NETWORK_AVAILABLE,
    NETWORK_IS_BAD,
    NETWORK_WIFI,

    POWER_SAVE_ACTIVE,

    RAM_AVAILABLE,
    RAM_THRESHOLD,
    RAM_IS_LOW,
    RAM_TOTAL;

    companion object {
        @JvmStatic
        fun getAllStatistics(context: Context): Map<DeviceStatistic, String> {
            // Entries follow the declaration order of values(), and a null statistic becomes an
            // empty string, so every constant appears in the map.
            return values().associateWith { it.getStatistic(context) ?: "" }
        }
    }

    /**
     * Returns null when the shared configuration or the needed field is absent (API_HOSTNAME,
     * LOCALE), or when the power service is not a PowerManager.
     */
    fun getStatistic(context: Context): String? {
        return when (this) {
            ANDROID_API_LEVEL -> Build.VERSION.SDK_INT.toString()
            ANDROID_RELEASE_NAME -> Build.VERSION.RELEASE
            API_HOSTNAME -> OA.sharedConfiguration?.apiServer?.value
            // Both app build values are fixed strings and are not read from the host app's package
            // info.
            APP_BUILD_VERSION_CODE -> "2678924"
            APP_BUILD_VERSION_NAME -> "3.8.5"
            APP_PACKAGE_NAME -> context.applicationInfo.packageName
            // MemoryUtils returns 0 when the battery manager cannot be obtained, so "0" can mean
            // either unknown or an empty battery.
            BATTERY_LEVEL -> MemoryUtils.getBatteryLevel(context).toString()
            DEVICE -> Build.DEVICE
            DEVICE_MANUFACTURER -> Build.MANUFACTURER
            DEVICE_MODEL -> Build.MODEL
            LOCALE -> OA.sharedConfiguration?.locale?.toString()
            MEMORY_AVAILABLE -> MemoryUtils.getAvailableInternalMemorySize(context)
            MEMORY_AVAILABLE_PERCENTAGE -> MemoryUtils.getAvailableInternalMemorySizeInPercent(context)
            MEMORY_TOTAL -> MemoryUtils.getTotalInternalMemorySize(context)
            NETWORK_AVAILABLE -> ConnectivityUtils.isNetworkAvailable(context).toString()
            NETWORK_IS_BAD -> ConnectivityUtils.isBadNetworkConnection(context).toString()
            NETWORK_WIFI -> ConnectivityUtils.isWifiAvailable(context).toString()
            POWER_SAVE_ACTIVE -> (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode?.toString()
            RAM_AVAILABLE -> MemoryUtils.getAvailableRAMSize(context)
            RAM_THRESHOLD -> MemoryUtils.getRAMThreshold(context)
            RAM_IS_LOW -> MemoryUtils.isRAMLow(context).toString()
            RAM_TOTAL -> MemoryUtils.getTotalRAMSize(context)
        }
    }

    /**
     * The when is exhaustive, so a new constant needs a branch here as well as in getStatistic.
     */
    fun getDescription(): String = when (this) {
        ANDROID_API_LEVEL -> "Android API-Level"
        ANDROID_RELEASE_NAME -> "Android API-Version-Number"
        API_HOSTNAME -> "API-Hostname"
        APP_BUILD_VERSION_CODE -> "App Version-Code"
        APP_BUILD_VERSION_NAME -> "App Version-Name"
        APP_PACKAGE_NAME -> "Package name"
        BATTERY_LEVEL -> "Battery level"
        DEVICE -> "Device"
        DEVICE_MANUFACTURER -> "Device manufacturer"
        DEVICE_MODEL -> "Device model"
        LOCALE -> "API locale"
        MEMORY_AVAILABLE -> "Available memory size"
        MEMORY_AVAILABLE_PERCENTAGE -> "Available memory size in percent"
        MEMORY_TOTAL -> "Total memory size"
        NETWORK_AVAILABLE -> "Network available"
        NETWORK_IS_BAD -> "Is Network bad"
        NETWORK_WIFI -> "Is WIFI available"
        POWER_SAVE_ACTIVE -> "Power save mode activated"
        RAM_AVAILABLE -> "Available RAM"
        RAM_THRESHOLD -> "RAM threshold"
        RAM_IS_LOW -> "Is RAM low"
        RAM_TOTAL -> "Total RAM"
    }
}
