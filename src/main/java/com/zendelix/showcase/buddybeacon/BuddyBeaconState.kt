/*
 * Classifies the seconds since the last send against the sending interval, and gives each state a
 * color resource.
 */
package com.zendelix.showcase.buddybeacon

import androidx.annotation.ColorRes
import de.alpstein.alpregio.Schwarzwald.R

/** How current the beacon's last position is, against its sending interval. */
enum class BuddyBeaconState(@ColorRes private val color: Int) {
    UNKNOWN(R.color.buddy_beacon_unknown),
    CURRENT(R.color.buddy_beacon_current),
    LATE(R.color.buddy_beacon_late),
    MISSING(R.color.buddy_beacon_missing);

    @ColorRes
    fun colorRes() = color

    companion object {
        /** Current within one and a half intervals, late within three, missing beyond; unknown below 0 seconds. */
        @JvmStatic
        fun fromElapsedSeconds(elapsedSeconds: Long, intervalSeconds: Long): BuddyBeaconState = when {
            elapsedSeconds < 0 -> UNKNOWN
            // Compares whole numbers by doubling, with no fractions. With a 60-second interval, 90
            // seconds is current (180 <= 180), 91 to 180 seconds is late and 181 is missing.
            elapsedSeconds * 2 <= intervalSeconds * 3 -> CURRENT
            elapsedSeconds <= intervalSeconds * 3 -> LATE
            else -> MISSING
        }
    }
}
