/*
 * Turns the beacon's last sending time into the banner text, relative to the current time.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.text.format.DateUtils
import de.alpstein.alpregio.Schwarzwald.R

object BuddyBeaconFormatter {

    /** The banner's text for a beacon that last sent at [lastSentAt]; 0 or less: not sent yet. */
    @JvmStatic
    fun formatLastSent(context: Context, lastSentAt: Long): CharSequence = if (lastSentAt > 0) {
        // Counts in whole minutes, so a send 90 seconds ago reads as one minute ago.
        context.getString(R.string.buddy_beacon_last_sent,
            DateUtils.getRelativeTimeSpanString(lastSentAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS))
    } else {
        context.getString(R.string.buddy_beacon_not_sent)
    }
}
