/*
 * Loads the category tree once, when the model is created, then the track stats values, and
 * publishes both as state flows. The chosen category and slot are plain fields, not flows, so
 * changing them notifies no one; callers read them through the getters.
 */
package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The track recorder's choices: its category (the tree's first one until the user picks), its
 * selected slot (-1 for none), and the category tree and values loaded from the API.
 */
class TrackRecorderViewModel(application: Application) : AndroidViewModel(application) {

    private val tree = MutableStateFlow<CategoryTree?>(null)
    /**
     * Starts as an empty list, not null, so null is set only when a load has failed.
     */
    private val statsCategories = MutableStateFlow<List<TrackStatsCategory>?>(emptyList())

    val categoryTreeFlow: StateFlow<CategoryTree?> = tree

    /** The value groups, loaded after the category tree; null when either could not be loaded. */
    val statsCategoriesFlow: StateFlow<List<TrackStatsCategory>?> = statsCategories

    private var currentCategory: CategoryTree? = null
    private var currentSlot = -1

    val category: CategoryTree? get() = currentCategory

    val slot: Int get() = currentSlot

    init {
        val project = OAX(application).projectX()
        // The tree's first child becomes the category only if none was chosen yet. So a choice
        // made with setCategory before the tree arrived is kept.
        project.categoryTree().async { loaded ->
            if (loaded != null && currentCategory == null) currentCategory = loaded.children.firstOrNull()
            tree.value = loaded
            // The values are requested only after a tree has loaded; without a tree they become
            // null and no request is made.
            if (loaded == null) statsCategories.value = null else project.trackStatsCategories().async { statsCategories.value = it }
        }
    }

    fun setCategory(category: CategoryTree) {
        currentCategory = category
    }

    fun setSlot(slot: Int) {
        currentSlot = slot
    }
}
