/*
 * Shows a preference screen where the user picks, for one slot of a five-field stats header, which
 * track stat type that slot displays, stored per category. onCreate starts three collectors that
 * react to category picks, category-tree updates and stats-category loads. Each path ends in
 * refreshStatsWithDefaults, which resolves the slot types from TrackingSettings and the tree,
 * rebuilds the preference list only when it is empty or forced, then refreshes the header and the
 * radio checks. The view model's category and slot are read by both the fragment and the inner
 * HeaderPreference, and a slot of -1 shows a prompt instead of options.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import com.zendelix.sdk.objects.platformdata.TrackStatsEntry
import com.zendelix.showcase.framework.views.CategorySelectionButton
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ButtonPreference
import com.zendelix.showcase.settings.RadioButtonPreference
import de.alpstein.alpregio.Schwarzwald.R
import com.zendelix.showcase.fragments.BasePreferenceFragment
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import com.zendelix.showcase.architecture.viewmodel.TrackRecorderViewModel

/**
 * Preference fragment for selecting which stat to show in each slot of the
 * track recorder, grouped by category.
 *
 * Uses TrackRecorderViewModel for category and selection logic.
 */
class TrackRecorderStatsPreferenceFragment : BasePreferenceFragment() {

    private lateinit var viewModel: TrackRecorderViewModel

    private var headerPreference: HeaderPreference? = null

    /**
     * Maps each known stat type to its radio button in insertion order. addCategoryPreferences
     * fills it, and refreshStatsWithDefaults rebuilds the screen whenever it is empty.
     */
    private val typePreferences: MutableMap<TrackStatsType, RadioButtonPreference> = LinkedHashMap()

    private lateinit var trackingSettings: TrackingSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[TrackRecorderViewModel::class.java]
        trackingSettings = TrackingSettings(requireContext())

        // repeatOnLifecycle cancels these collectors when the fragment stops and relaunches them
        // on each start.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Null emissions are dropped, and changeCategory ignores a category equal to
                    // the current one, so a repeated pick does not rebuild the list.
                    TrackCategoryEvents.selectedCategories().filterNotNull().collect { category ->
                        changeCategory(category)
                    }
                }

                launch {
                    // Every tree emission forces a full rebuild, even when the stats categories
                    // did not change.
                    viewModel.categoryTreeFlow.collect {
                        refreshStatsWithDefaults(force = true)
                    }
                }

                launch {
                    // BUSY is set before the first emission arrives, and a null list is shown as
                    // an error. When loadingStateView() returns null, these state changes are
                    // skipped.
                    loadingStateView()?.state = LoadingStateView.State.BUSY
                    viewModel.statsCategoriesFlow.collect { categories ->
                        if (categories != null) {
                            loadingStateView()?.state = LoadingStateView.State.IDLE
                            refreshStatsWithDefaults()
                        } else {
                            loadingStateView()?.state = LoadingStateView.State.ERRONEOUS_MESSAGE
                            loadingStateView()?.message = getString(com.zendelix.navigation.R.string.unknown_error)
                        }
                    }
                }
            }
        }

        // In landscape mode, preselect the first slot.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The collectors above suspend until STARTED, so this slot is already set when their
            // first refresh runs.
            if (viewModel.slot < 0) {
                viewModel.setSlot(0)
            }
        }
    }

    /**
     * Returns without touching the UI until the category, the tree and the stats categories are
     * all known. With force false and a filled map, only the header and the checks are updated.
     */
    private fun refreshStatsWithDefaults(force: Boolean = false) {
        val currentCategory = viewModel.category ?: return
        val rootCategory = viewModel.categoryTreeFlow.value ?: return
        val statsCategories = viewModel.statsCategoriesFlow.value ?: return

        val categoryId = currentCategory.id
        // The resolved list is indexed by slot number, so entry i is the type shown in header
        // field i.
        val selectedStatsTypes = trackingSettings.getStatsTypes(categoryId)
        val statsTypes = TrackStatsUtils.resolveStatsTypes(
            rootCategory = rootCategory,
            categoryId = categoryId,
            selectedStatsTypes = selectedStatsTypes
        )

        // A rebuild happens only on first fill or when forced. It is forced when the category tree
        // or the category changes or a slot is tapped, as the default summaries follow them.
        // Otherwise only the header and the checked states are updated.
        if (typePreferences.isEmpty() || force) {
            rebuildPreferences(statsCategories)
        }

        headerPreference?.updateFields()
        updateSelection(statsTypes)
    }

    /**
     * Builds one group per stats category. An entry whose name maps to UNKNOWN still gets a
     * disabled preference, but that preference is never added to the group or to the map.
     */
    private fun addCategoryPreferences(category: TrackStatsCategory) {
        val context = requireContext()
        val preferenceCategory = createGroup(context, category.title, null, false)

        val preferences: MutableList<RadioButtonPreference> = ArrayList()
        for (trackStatsEntry: TrackStatsEntry in category.children) {
            val trackStatsType: TrackStatsType = TrackStatsType.from(trackStatsEntry.name)
            val preference: RadioButtonPreference = RadioButtonPreference(requireContext())
            preference.isPersistent = false
            preference.key = trackStatsEntry.name
            val unknown = trackStatsType == TrackStatsType.UNKNOWN
            preference.title = trackStatsEntry.title
            preference.isChecked = false
            preference.isEnabled = !unknown
            // Marks as the default only the row whose type equals the category's own type at the
            // current slot. For example, with slot 2 and category types [A, B, C], only row C gets
            // the label. A slot of -1 or one past the list end yields null, so no row gets it.
            preference.summary = viewModel.category?.trackStatsTypes
                ?.getOrNull(viewModel.slot)
                ?.takeIf { it == trackStatsType }
                ?.let { getString(com.zendelix.navigation.R.string.translate_default) }
            // Returning true lets the radio button accept the change. Without a category
            // the change is rejected and nothing is stored.
            preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                val category = viewModel.category ?: return@OnPreferenceChangeListener false
                // Stores this row's type under the category id and current slot. setStatsType then
                // stores it again and redraws the header, and the unforced refresh moves the check
                // mark.
                viewModel.slot.let { slot ->
                    trackingSettings.setStatsType(category.id, slot, trackStatsType)
                    headerPreference?.setStatsType(trackStatsType)
                    refreshStatsWithDefaults()
                    true
                }
            }
            if (!unknown) {
                preferences.add(preference)
                // If two categories list the same type, the later row replaces the earlier one
                // here, and only the later row receives check updates.
                typePreferences[trackStatsType] = preference
            }
        }

        // Only add category preference if any stat options are available.
        if (preferences.size > 0) {
            preferenceScreen.addPreference(preferenceCategory)
            for (preference in preferences) {
                preferenceCategory.addPreference(preference)
            }
        }
    }

    private fun changeCategory(category: CategoryTree) {
        // Ignore the same category.
        if (category == viewModel.category) {
            return
        }
        viewModel.setCategory(category)
        refreshStatsWithDefaults(force = true)
    }

    /** Rebuilds the preferences from the provided stats categories. */
    private fun rebuildPreferences(trackStatsCategories: List<TrackStatsCategory>) {
        // The screen is rebuilt in a fixed order: the header first, then either the prompt or the
        // groups, then the reset button last.
        preferenceScreen.removeAll()
        val context = requireContext()

        // Add header preference.
        headerPreference = HeaderPreference(context).apply {
            key = "header"
            isPersistent = false
            isSelectable = false
        }.also {
            preferenceScreen.addPreference(it)
        }

        // With no slot chosen, no stat groups are added, and the loading view shows a prompt to
        // pick a slot.
        if (viewModel.slot == -1) {
            loadingStateView()?.state = LoadingStateView.State.IDLE_MESSAGE
            loadingStateView()?.message = getString(com.zendelix.navigation.R.string.trackcustomize_select_slot_message)
        } else {
            loadingStateView()?.state = LoadingStateView.State.IDLE
            for (cat in trackStatsCategories) {
                addCategoryPreferences(cat)
            }
        }

        // Add reset button.
        ButtonPreference(context).apply {
            setLayoutResource(R.layout.preference_button_destroy_link)
            title = getString(com.zendelix.navigation.R.string.resetToDefault)
            setOnButtonClickListener {
                val category = viewModel.category ?: return@setOnButtonClickListener
                // Stores null as this category's picks, so the next resolve works from no stored
                // selection. The list then scrolls back to the header.
                trackingSettings.setStatsTypes(category.id, null)
                scrollToPreference("header")
                refreshStatsWithDefaults()
            }
        }.let {
            preferenceScreen.addPreference(it)
        }
    }

    private fun updateSelection(statsTypes: List<TrackStatsType>) {
        // getOrNull yields null for slot -1 or a slot past the list end, which leaves every radio
        // button unchecked.
        val currentStatsType = statsTypes.getOrNull(viewModel.slot)
        typePreferences.forEach { (statsType, preference) ->
            preference.isChecked = statsType == currentStatsType && statsType != TrackStatsType.UNKNOWN
        }
    }

    /** A preference to render the recorded stats representation. */
    private inner class HeaderPreference @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
    ) : Preference(context, attrs) {

        private var selectionButton: CategorySelectionButton? = null

        /**
         * itemViews and titleViews are parallel lists indexed by slot and refilled on each bind,
         * so click handlers and updateFields always see the current views.
         */
        private val itemViews: MutableList<View> = ArrayList()

        private val titleViews: MutableList<TextView> = ArrayList()

        override fun onBindViewHolder(holder: PreferenceViewHolder) {
            super.onBindViewHolder(holder)
            itemViews.clear()
            titleViews.clear()
            val itemView = holder.itemView
            // Before the first layout, the fragment view's height is not final, so the calculation
            // is deferred to one layout pass, and the listener removes itself after that pass.
            // With slot -1, the header fills the view height minus 128dp: a 2000px view at density
            // 2.5 gives 2000 - 320 = 1680px. Otherwise the minimum height is 0.
            if (!itemView.isLaidOut || itemView.isLayoutRequested) {
                val layoutChangeListener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        view?.let {
                            val viewHeight = it.height
                            val minimumHeight = if (viewModel.slot == -1) {
                                (viewHeight - 128 * resources.displayMetrics.density).toInt()
                            } else {
                                0
                            }
                            // The height is assigned only when it differs, because each assignment
                            // requests a new layout.
                            if (minimumHeight != itemView.minimumHeight) {
                                itemView.minimumHeight = minimumHeight
                            }
                        }
                    }
                }
                itemView.addOnLayoutChangeListener(layoutChangeListener)
            } else {
                view?.let {
                    val viewHeight = it.height
                    val minimumHeight = if (viewModel.slot == -1){
                        (viewHeight - 128 * resources.displayMetrics.density).toInt()
                    } else {
                        0
                    }
                    if (minimumHeight != itemView.minimumHeight) {
                        itemView.minimumHeight = minimumHeight
                    }
                }
            }

            selectionButton = itemView.findViewById(R.id.selection_button_category)
            selectionButton?.setOnClickListener {
                // Opens the category picker as a child dialog under a fixed tag.
                TrackCategoryPickerFragment.newInstance().show(childFragmentManager, "track_category_picker")
            }

            val fields = listOf(
                itemView.findViewById<View>(R.id.stats_field1),
                itemView.findViewById<View>(R.id.stats_field2),
                itemView.findViewById<View>(R.id.stats_field3),
                itemView.findViewById<View>(R.id.stats_field4),
                itemView.findViewById<View>(R.id.stats_field5),
            )

            fields.forEachIndexed { index, field ->
                val backgroundView = field.findViewById<View>(R.id.background)
                val titleView = field.findViewById<TextView>(R.id.title)
                itemViews.add(backgroundView)
                titleViews.add(titleView)

                // Tapping a field makes its index the slot and forces a rebuild, so the default
                // summaries follow the new slot. Coming from -1, this also replaces the prompt
                // with the stat groups.
                itemViews[index].setOnClickListener {
                    viewModel.setSlot(index)
                    refreshStatsWithDefaults(true)
                }
            }

            updateFields()
        }

        /**
         * Does nothing while no category is set. Otherwise it stores the type at the given index
         * and redraws the labels.
         */
        fun setStatsTypeAt(index: Int, statsType: TrackStatsType) {
            viewModel.category?.let { category ->
                trackingSettings.setStatsType(category.id, index, statsType)
                updateFields()
            }
        }

        fun setStatsType(statsType: TrackStatsType) {
            setStatsTypeAt(viewModel.slot, statsType)
        }

        fun updateFields() {
            viewModel.category?.let { category ->
                selectionButton?.category = category

                // This return leaves updateFields itself, so while the tree is null the slot
                // highlighting below is skipped as well.
                val rootCategory = viewModel.categoryTreeFlow.value ?: return

                val selectedStatsTypes = trackingSettings.getStatsTypes(category.id)
                val statsTypes = TrackStatsUtils.resolveStatsTypes(
                    rootCategory = rootCategory,
                    categoryId = category.id,
                    selectedStatsTypes = selectedStatsTypes
                )

                titleViews.forEachIndexed { index, view ->
                    val type = statsTypes.getOrNull(index) ?: TrackStatsType.UNKNOWN
                    view.text = TrackStatsUtils.label(type, context)
                }
            }

            // Only the field whose index equals the slot is highlighted, so slot -1 highlights
            // none.
            itemViews.forEachIndexed { index, view ->
                if (viewModel.slot == index) {
                    view.setBackgroundColor(context.getColor(com.zendelix.navigation.R.color.customer_colors__link))
                } else {
                    view.setBackgroundColor(context.getColor(com.zendelix.skyline.R.color.transparent))
                }
            }
        }

        init {
            // The layout must contain selection_button_category and stats_field1 to stats_field5,
            // each field with a background and a title view, because onBindViewHolder looks all of
            // them up.
            setLayoutResource(R.layout.preference_track_stats_header)
        }
    }

    companion object {
        fun newInstance(): TrackRecorderStatsPreferenceFragment {
            return TrackRecorderStatsPreferenceFragment()
        }
    }
}
