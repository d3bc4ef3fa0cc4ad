/*
 * Reads the beacon's status, last sending time and interval from the default preferences, under
 * the keys kept here. BuddyBeaconManager listens for the same last-sent key. The static helpers
 * pass a listener straight to the default preferences.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The buddy beacon's state as its sender keeps it in the preferences: "buddybeacon_status_active"
 * ("sending" or "paused", absent while off), the last sending time and the sending interval.
 */
class BuddyBeaconStatus(context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * If the status is missing or is neither value, both isSending and isPaused are false.
     */
    fun isSending(): Boolean = preferences.getString(KEY_STATUS, null) == SENDING

    fun isPaused(): Boolean = preferences.getString(KEY_STATUS, null) == PAUSED

    /** When a position was last sent, in milliseconds since 1970; 0 for never. */
    fun lastSentTime(): Long = preferences.getLong(KEY_LAST_SENT, 0)

    /**
     * The interval is stored as a string; a missing or non-numeric value, such as "5 min", gives
     * 0.
     */
    fun sendingIntervalMillis(): Long = preferences.getString(KEY_INTERVAL, null)?.toLongOrNull() ?: 0

    companion object {
        const val KEY_STATUS = "buddybeacon_status_active"
        const val KEY_INTERVAL = "buddybeacon_pref_sending_duration"
        const val KEY_LAST_SENT = "buddybeacon_last_sent_time"
        const val SENDING = "sending"
        const val PAUSED = "paused"

        /**
         * The listener is told about every key that changes, so it has to filter by key itself.
         */
        @JvmStatic
        fun registerPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
