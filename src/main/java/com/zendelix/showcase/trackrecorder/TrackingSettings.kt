/*
 * Stores the chosen slot statistics in a private preferences file, one comma-separated list of
 * constant names per category id, and reads them back in slot order.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import com.zendelix.sdk.objects.category.TrackStatsType

/** The values the user chose for the track recorder's slots, per category. */
class TrackingSettings(context: Context) {

    /**
     * Keys are category ids, and values look like "DISTANCE,UNKNOWN,SPEED".
     */
    private val preferences = context.getSharedPreferences("tracking_settings", Context.MODE_PRIVATE)

    /** The chosen value of each slot, UNKNOWN where none was chosen; null when none was. */
    fun getStatsTypes(categoryId: String): List<TrackStatsType>? =
        preferences.getString(categoryId, null)?.split(',')?.map(TrackStatsType::from)

    fun setStatsType(categoryId: String, slot: Int, type: TrackStatsType) {
        val types = getStatsTypes(categoryId).orEmpty().toMutableList()
        // Example: with "DISTANCE" stored, setting slot 2 to SPEED pads the list to [DISTANCE,
        // UNKNOWN, SPEED].
        while (types.size <= slot) types += TrackStatsType.UNKNOWN
        types[slot] = type
        setStatsTypes(categoryId, types)
    }

    /** Stores the values of all slots; null goes back to the category's defaults. */
    fun setStatsTypes(categoryId: String, types: List<TrackStatsType>?) {
        // A null value removes the key, so getStatsTypes returns null again; apply writes to disk
        // asynchronously.
        preferences.edit().putString(categoryId, types?.joinToString(",") { it.name }).apply()
    }
}
