/*
 * Shows the snippets that an images query returns as thumbnails in a RecyclerView, with an
 * empty-state text stacked over it. All of its settings travel in the arguments Bundle that
 * Builder fills, and they are read back on view creation and on each resume. onResume runs the
 * query once, or on every resume when the fragment was built refreshable. Selection is held in a
 * map keyed by snippet id. A long press opens a support action mode, taps then toggle entries, and
 * ending the mode clears the map and tells the parent. The adapter reads snippets and selected on
 * every bind, so each change just notifies the whole data set.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.EmptyState

/**
 * The snippets that its query finds, as a grid of images ([DISPLAY_TYPE_IMAGE_GRID]) or a list. A
 * tap reports the snippet to the parent's [OnSnippetSelectedListener]; a long press starts
 * selecting, which the parent's [SelectionActionListener] follows.
 */
class SnippetListFragment : Fragment() {

    /**
     * Looked up on the parent fragment. It only gets taps made while no selection is open.
     */
    interface OnSnippetSelectedListener {
        fun onSnippetSelected(fragment: SnippetListFragment, snippet: OoiSnippet)
    }

    /**
     * Looked up again on each action mode callback. A parent that doesn't implement it simply gets
     * nothing.
     */
    interface SelectionActionListener {
        fun showSelectionActions(mode: ActionMode?)
        fun hideSelectionActions(mode: ActionMode?)
        /**
         * Its result is the action mode's answer for the click. With no listener, the click counts
         * as not handled.
         */
        fun onSelectionActionClicked(fragment: SnippetListFragment?, mode: ActionMode?, menuItem: MenuItem?): Boolean
    }

    /**
     * Read from the arguments on every access, not cached. Without Builder.query it is null and
     * the list stays empty.
     */
    private val query get() = requireArguments().getSerializable(ARG_QUERY) as ImagesRepositoryQuery?
    private val emptyState get() = requireArguments().getSerializable(ARG_EMPTY_STATE) as EmptyState?
    private var snippets: List<OoiSnippet> = emptyList()
    /**
     * Insertion-ordered and keyed by id, so selectedItems come in the order they were picked and
     * no snippet appears twice.
     */
    private val selected = linkedMapOf<String, OoiSnippet>()
    /**
     * Non-null exactly while selection mode is open. onTap and onLongPress branch on it, and
     * onDestroyActionMode resets it.
     */
    private var actionMode: ActionMode? = null
    /**
     * Set on the first resume, so a non-refreshable list doesn't query again when the user comes
     * back.
     */
    private var loaded = false
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView

    /**
     * A live view of the map rather than a copy, so it empties when the action mode ends.
     */
    val selectedItems: Collection<OoiSnippet> get() = selected.values

    private val selectionListener get() = parentFragment as? SelectionActionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Any other display type, including none set (getInt gives 0), gets a one-column list of
        // the same image rows.
        val grid = requireArguments().getInt(ARG_DISPLAY_TYPE) == DISPLAY_TYPE_IMAGE_GRID
        list = RecyclerView(requireContext()).apply {
            layoutManager = if (grid) GridLayoutManager(context, GRID_COLUMNS) else LinearLayoutManager(context)
            adapter = Adapter()
        }
        empty = TextView(requireContext()).apply {
            text = emptyState?.message
            // Resource id 0 means no drawable, so a missing empty state or image draws none.
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, emptyState?.image ?: 0, 0, 0)
        }
        return FrameLayout(requireContext()).apply {
            addView(list)
            addView(empty)
        }
    }

    override fun onResume() {
        super.onResume()
        // After the first load only a refreshable fragment queries again. Built with
        // refreshable(false), returning from another screen keeps the old snippets.
        if (loaded && !requireArguments().getBoolean(ARG_REFRESHABLE)) return
        loaded = true
        // The query runs synchronously inside onResume. A null query gives an empty list.
        val found = query?.load(requireContext()).orEmpty()
        // Only the first entry of the sort order counts. An array starting with SORT_BY_ID sorts
        // ascending by id; anything else, or no array, keeps the query's order.
        snippets = if (requireArguments().getIntArray(ARG_SORT_ORDER)?.firstOrNull() == SORT_BY_ID) found.sortedBy { it.id } else found
        // The adapter reads the snippets field directly, so it must be told after the field is
        // replaced.
        list.adapter?.notifyDataSetChanged()
        empty.visibility = if (snippets.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onTap(snippet: OoiSnippet) {
        // While selecting, a tap toggles instead of opening, so the parent never receives a
        // snippet mid-selection.
        if (actionMode != null) toggle(snippet) else (parentFragment as? OnSnippetSelectedListener)?.onSnippetSelected(this, snippet)
    }

    private fun onLongPress(snippet: OoiSnippet) {
        // Starts the mode only once. The host must be an AppCompatActivity or the cast throws.
        if (actionMode == null) actionMode = (requireActivity() as AppCompatActivity).startSupportActionMode(selectionCallback)
        // The pressed snippet is toggled, so a long press on an item that is already selected
        // deselects it.
        toggle(snippet)
    }

    private fun toggle(snippet: OoiSnippet) {
        // remove returns null when the id was absent, which doubles as the membership test: absent
        // ids are added and present ones dropped.
        if (selected.remove(snippet.id) == null) selected[snippet.id] = snippet
        list.adapter?.notifyDataSetChanged()
        // Deselecting the last item ends the mode, which runs onDestroyActionMode. Otherwise the
        // title shows the count, for example "3" after three picks.
        if (selected.isEmpty()) actionMode?.finish() else actionMode?.title = selected.size.toString()
    }

    /**
     * One instance, reused for every action mode that a long press starts.
     */
    private val selectionCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Nothing is added to the menu here. The parent gets the mode, and returning true lets
            // it start.
            selectionListener?.showSelectionActions(mode)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
            selectionListener?.onSelectionActionClicked(this@SnippetListFragment, mode, item) ?: false

        // Runs however the mode ends: last item deselected, back pressed or finish() called on it.
        // That is why selection is cleared here rather than in toggle.
        override fun onDestroyActionMode(mode: ActionMode) {
            // Reset first, so taps made afterwards open snippets again.
            actionMode = null
            selected.clear()
            list.adapter?.notifyDataSetChanged()
            selectionListener?.hideSelectionActions(mode)
        }
    }

    /**
     * Inner, so it reads the fragment's current snippets and selected map at bind time.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = snippets.size

        /**
         * Every row is one plain ImageView; there is a single view type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            ImageView(parent.context).apply {
                // The height is a third of the screen width in both layouts, so grid cells come
                // out about square; a 1080 px screen gives 360 px rows.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.widthPixels / GRID_COLUMNS)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val snippet = snippets[position]
            val view = holder.itemView as ImageView
            view.contentDescription = snippet.id
            // Recomputed on every bind because holders are reused: selected items are activated
            // and drawn at half opacity.
            view.isActivated = snippet.id in selected
            view.alpha = if (view.isActivated) SELECTED_ALPHA else 1f
            // The snippet's id doubles as the image id, requested as a small square.
            OAGlide.with(this@SnippetListFragment).load(OAImage.builder(snippet.id).smallSquare().build()).into(view)
            // Set on each bind, so the listeners capture the snippet now shown at this position.
            view.setOnClickListener { onTap(snippet) }
            // Returning true consumes the long press, so no click follows it.
            view.setOnLongClickListener { onLongPress(snippet); true }
        }
    }

    /**
     * Fills a Bundle that build() copies. Options never set read back as 0, false or null.
     */
    class Builder internal constructor() {
        private val arguments = Bundle()

        fun displayType(type: Int) = apply { arguments.putInt(ARG_DISPLAY_TYPE, type) }
        fun emptyState(state: EmptyState) = apply { arguments.putSerializable(ARG_EMPTY_STATE, state) }
        fun sortOrder(order: IntArray) = apply { arguments.putIntArray(ARG_SORT_ORDER, order) }
        fun refreshable(refreshable: Boolean) = apply { arguments.putBoolean(ARG_REFRESHABLE, refreshable) }
        fun query(query: ImagesRepositoryQuery) = apply { arguments.putSerializable(ARG_QUERY, query) }

        /**
         * Copies into a new Bundle, so one Builder can build several fragments that don't share
         * arguments.
         */
        fun build() = SnippetListFragment().also { it.arguments = bundleOf().apply { putAll(arguments) } }
    }

    companion object {
        /** Images in a grid. */
        const val DISPLAY_TYPE_IMAGE_GRID = 4

        /** Sorted by id. */
        const val SORT_BY_ID = 0

        /**
         * Keys that Builder writes and the fragment's getters read back.
         */
        private const val ARG_DISPLAY_TYPE = "display_type"
        private const val ARG_SORT_ORDER = "sort_order"
        private const val ARG_REFRESHABLE = "refreshable"
        private const val ARG_QUERY = "query"
        private const val ARG_EMPTY_STATE = "empty_state"
        /**
         * Serves both as the grid's span count and as the divisor for each row's height.
         */
        private const val GRID_COLUMNS = 3
        private const val SELECTED_ALPHA = 0.5f

        /**
         * Builder's constructor is internal, so code outside the module gets one here.
         */
        @JvmStatic
        fun builder() = Builder()
    }
}
