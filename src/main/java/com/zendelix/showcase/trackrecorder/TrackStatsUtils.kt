/*
 * Decides which statistic each of the five recorder slots shows for a category, and gives each
 * statistic its label. Defaults come from the category tree, searched upward from the category to
 * the root for the first node with track stats types.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import de.alpstein.alpregio.Schwarzwald.R

object TrackStatsUtils {

    /** The track recorder's slots. */
    const val SLOTS = 5

    /**
     * The value of each slot for the category [categoryId]: the chosen one, else the category's
     * default, else the nearest parent category's, else UNKNOWN.
     */
    fun resolveStatsTypes(rootCategory: CategoryTree, categoryId: String, selectedStatsTypes: List<TrackStatsType>?): List<TrackStatsType> {
        // Example: for root > hiking > alpine, where alpine's types are null and hiking's are
        // [DISTANCE, SPEED], the reversed path alpine, hiking, root yields hiking's list. An
        // unknown id gives no defaults.
        val defaults = path(rootCategory, categoryId).orEmpty().reversed().firstNotNullOfOrNull { it.trackStatsTypes }.orEmpty()
        // A chosen UNKNOWN counts as not chosen. Example: chosen [UNKNOWN, ALTITUDE] over defaults
        // [DISTANCE, SPEED, DURATION] gives [DISTANCE, ALTITUDE, DURATION, UNKNOWN, UNKNOWN].
        return (0 until SLOTS).map { slot ->
            selectedStatsTypes?.getOrNull(slot)?.takeIf { it != TrackStatsType.UNKNOWN } ?: defaults.getOrNull(slot) ?: TrackStatsType.UNKNOWN
        }
    }

    /** The categories from [root] down to the one with [id]; null when the tree has none. */
    private fun path(root: CategoryTree, id: String): List<CategoryTree>? =
        if (root.id == id) listOf(root) else root.children.firstNotNullOfOrNull { path(it, id) }?.let { listOf(root) + it }

    /**
     * The when is exhaustive, so a new TrackStatsType constant fails to compile until it gets a
     * label.
     */
    fun label(type: TrackStatsType, context: Context): CharSequence = context.getString(when (type) {
        TrackStatsType.DURATION -> R.string.track_stats_duration
        TrackStatsType.DISTANCE -> R.string.track_stats_distance
        TrackStatsType.SPEED -> R.string.track_stats_speed
        TrackStatsType.AVERAGE_SPEED -> R.string.track_stats_average_speed
        TrackStatsType.ASCENT -> R.string.track_stats_ascent
        TrackStatsType.DESCENT -> R.string.track_stats_descent
        TrackStatsType.ALTITUDE -> R.string.track_stats_altitude
        TrackStatsType.UNKNOWN -> R.string.no_value_hyphen
    })
}
