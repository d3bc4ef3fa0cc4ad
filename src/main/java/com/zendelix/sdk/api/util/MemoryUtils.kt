package com.zendelix.sdk.api.util

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File

/**
 * Helper class providing various device specific memory tools for a given [Context].
 */
internal object MemoryUtils {

    /**
     * Returns an indication of how much of the partition is available for use by the application (e.g. cache files),
     * in percent.
     */
    @JvmStatic
    fun getAvailableInternalMemorySizeInPercent(context: Context): String {
        val file = File(context.filesDir.absoluteFile.toString())
        // Usable space is a share of the partition holding filesDir. Example: 25 GB usable of 100
        // GB gives "25.00 %". A zero totalSpace yields 0/0, which formats as NaN. The decimal
        // separator follows the default locale.
        val availableInPercent = file.usableSpace.toFloat() / file.totalSpace.toFloat() * 100f
        return "${String.format("%.2f", availableInPercent)} %"
    }

    /**
     * Returns the number of available bytes on the partition as human readable string.
     */
    @JvmStatic
    fun getAvailableInternalMemorySize(context: Context): String {
        // usableSpace counts only bytes this app may write, which can be less than the partition's
        // free space.
        val availableSize = File(context.filesDir.absoluteFile.toString()).usableSpace
        return formatSize(availableSize, context)
    }

    /**
     * Returns the total size of the partition as human readable string.
     */
    @JvmStatic
    fun getTotalInternalMemorySize(context: Context): String {
        val totalSize: Long = File(context.filesDir.absoluteFile.toString()).totalSpace
        return formatSize(totalSize, context)
    }

    /**
     * The total amount of RAM the system can use for processes, as human readable string.
     */
    @JvmStatic
    fun getTotalRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).totalMem, context)
    }

    /**
     * The available amount of RAM the system can use for processes, as human readable string.
     */
    @JvmStatic
    fun getAvailableRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).availMem, context)
    }

    /**
     * The RAM threshold reported by [ActivityManager.MemoryInfo], as human readable string.
     */
    @JvmStatic
    fun getRAMThreshold(context: Context): String {
        return formatSize(getMemoryInfo(context).threshold, context)
    }

    /**
     * A boolean indication whether the system considers itself in low memory state.
     */
    @JvmStatic
    fun isRAMLow(context: Context): Boolean {
        return getMemoryInfo(context).lowMemory
    }

    /**
     * The current battery percentage.
     *
     * @return The battery percentage in range 0...100 or 0 if the manager can not be retrieved from the context.
     */
    @JvmStatic
    fun getBatteryLevel(context: Context): Int {
        return (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    }

    /**
     * When the ActivityManager cannot be obtained, getMemoryInfo is skipped, and the returned
     * MemoryInfo keeps its initial field values instead of failing.
     */
    private fun getMemoryInfo(context: Context) = ActivityManager.MemoryInfo()
        .apply {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(this)
        }

    /**
     * Sizes are formatted with the context's resources, so units and number format follow its
     * locale.
     */
    private fun formatSize(size: Long, context: Context) = Formatter.formatFileSize(context, size)
}
