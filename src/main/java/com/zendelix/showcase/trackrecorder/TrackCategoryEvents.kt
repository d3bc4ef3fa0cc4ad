/*
 * Passes each track category the user picks to the screens that collect selectedCategories,
 * through one shared flow that only select feeds.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.objects.category.CategoryTree
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The track categories the user picks, as events for the screens that follow them. */
object TrackCategoryEvents {

    /**
     * There is no replay, so a collector sees only picks made after it subscribes; with no
     * collector, tryEmit succeeds and the pick is lost.
     */
    private val selected = MutableSharedFlow<CategoryTree?>(extraBufferCapacity = 1)

    fun selectedCategories(): Flow<CategoryTree?> = selected

    fun select(category: CategoryTree) {
        selected.tryEmit(category)
    }
}
