/*
 * Wraps a Material SearchView in a FrameLayout and overlays a rounded card, the search-area chip,
 * in front of its text field. Assigning searchAreaChip rebuilds that card, shifts the text field's
 * start padding to clear it, notifies listeners and remembers the last non-named area. The view's
 * transition listener animates the card in and out as the search view shows and hides. Tapping the
 * card either clears a named area or opens a popup menu whose choice is written back through the
 * same setter. The current and previous areas survive state restoration through SavedState.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.search.SearchBar
import com.google.android.material.search.SearchView
import com.google.android.material.search.SearchView.TransitionListener
import com.google.android.material.search.SearchView.TransitionState
import com.zendelix.navigation.R
import com.zendelix.showcase.search.SearchArea
import com.zendelix.framework.util.DisplayUtils

/**
 * Wrapper for [SearchView] to show additional information like the [searchAreaChip]
 */
class ExtendedSearchView(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Built with the theme's material search view style attribute so it looks the same as one
     * inflated from XML.
     */
    private val searchView: SearchView = SearchView(context, null, R.attr.materialSearchViewStyle)

    // This is the container that SearchView should use to show search results.
    private val searchViewContainer = FrameLayout(context).apply {
        // Every instance gets the same id, taken from the companion object; callers read it
        // through getContainerId.
        id = containerId
    }

    /**
     * The card currently added to this layout, or null while no area is set; the setter replaces
     * it on each assignment.
     */
    private var chipView: MaterialCardView? = null
    /**
     * Holds the value that the latest assignment replaced, unless that value was a NamedArea, in
     * which case the earlier value stays; applyFallbackSearchArea reads it to undo a named area.
     */
    private var lastSearchArea: SearchArea? = null
    private val listeners: MutableList<SearchAreaChangeListener> = mutableListOf()

    /**
     * Each assignment, even of an equal value, discards the old card and builds a new one, then
     * notifies listeners with the old and new values.
     */
    var searchAreaChip: SearchArea? = null
        set(value) {
            val oldValue = field
            field = value
            // With no area, the card is removed and the text field's start padding goes back to
            // zero, so the text starts at the edge again.
            if (value == null) {
                searchView.editText.setPadding(0, 0, 0, 0)
                chipView?.let { chipView -> removeView(chipView) }
                this.chipView = null
            } else {
                // The previous card is removed first so the layout never holds more than one chip.
                chipView?.let { chipView -> removeView(chipView) }
                chipView = MaterialCardView(context).apply {
                    elevation = searchView.elevation
                    strokeColor =
                        ContextCompat.getColor(
                            this@ExtendedSearchView.context,
                            com.zendelix.skyline.R.color.transparent
                        )

                    // The spot shadow color can only be set from API 28 on, so older devices keep
                    // the default shadow.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        outlineSpotShadowColor =
                            ContextCompat.getColor(
                                this@ExtendedSearchView.context,
                                com.zendelix.skyline.R.color.transparent
                            )
                    }
                    backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@ExtendedSearchView.context,
                            de.alpstein.alpregio.Schwarzwald.R.color.oa_gray_9f
                        )
                    )
                    radius = DisplayUtils.dpToPxFloat(this@ExtendedSearchView.context, 16f)
                    useCompatPadding = false
                    setContentPadding(
                        DisplayUtils.dpToPx(this@ExtendedSearchView.context, 12f),
                        0,
                        DisplayUtils.dpToPx(this@ExtendedSearchView.context, 12f),
                        0
                    )

                    // Hide it by default, visibility will be handled in TransitionListener
                    visibility = if (searchView.isShowing()) VISIBLE else GONE

                    addView(
                        TextView(this@ExtendedSearchView.context).apply {
                            // MapArea and WorldwideArea show a fixed string with a trailing arrow
                            // icon, while NamedArea shows its own name between a leading icon and
                            // a trailing icon.
                            when (value) {
                                is SearchArea.MapArea -> {
                                    text = context.getString(R.string.search_region_map)

                                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        0,
                                        0,
                                        de.alpstein.alpregio.Schwarzwald.R.drawable.ic_arrowhead_down_16dp,
                                        0
                                    )
                                }

                                is SearchArea.WorldwideArea -> {
                                    text = context.getString(R.string.search_region_world)

                                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        0,
                                        0,
                                        de.alpstein.alpregio.Schwarzwald.R.drawable.ic_arrowhead_down_16dp,
                                        0
                                    )
                                }

                                is SearchArea.NamedArea -> {
                                    text = value.name

                                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        de.alpstein.alpregio.Schwarzwald.R.drawable.ic_search_region_16dp,
                                        0,
                                        de.alpstein.alpregio.Schwarzwald.R.drawable.ic_clear_16dp,
                                        0
                                    )
                                }
                            }
                            gravity = Gravity.START or Gravity.CENTER
                            ellipsize = TextUtils.TruncateAt.END
                            isSingleLine = true
                            isSelected = true
                            setTextColor(ContextCompat.getColor(context, R.color.oa_white))
                            compoundDrawablePadding = DisplayUtils.dpToPx(context, 4f)

                            // The compound drawables take the text color list, so both icons are
                            // drawn in the same color as the label.
                            TextViewCompat.setCompoundDrawableTintList(this, textColors)
                            // The 120dp cap works with single-line END ellipsizing, so a long area
                            // name is cut off with an ellipsis instead of widening the card.
                            maxWidth = DisplayUtils.dpToPx(context, 120f)
                        },
                        LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT,
                            Gravity.CENTER_VERTICAL
                        )
                    )
                }
                // The card is 32dp tall and offset 20dp from the top and 58dp from the left, so it
                // sits over the start of the text field.
                addView(
                    chipView,
                    LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        DisplayUtils.dpToPx(context, 32f)
                    ).apply {
                        topMargin = DisplayUtils.dpToPx(context, 20f)
                        leftMargin = DisplayUtils.dpToPx(context, 58f)
                    }
                )

                // A card created just above has not been laid out yet, so this normally takes the
                // listener path. Either way the padding equals card width plus 8dp: a 100px card
                // at density 2 gives 100 + 16 = 116px.
                if (chipView?.isLaidOut == true && chipView?.isLayoutRequested == false) {
                    searchView.editText.setPadding(
                        chipView?.measuredWidth!! +
                            DisplayUtils.dpToPx(context, 8f),
                        0,
                        0,
                        0
                    )
                } else {
                    chipView?.addOnLayoutChangeListener(
                        object : OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int,
                            ) {
                                // Unregistering on the first callback means the padding is set
                                // once per card and later layout passes do not reset it.
                                view.removeOnLayoutChangeListener(this)
                                searchView.editText.setPadding(
                                    view.measuredWidth +
                                        DisplayUtils.dpToPx(context, 8f),
                                    0,
                                    0,
                                    0
                                )
                            }
                        }
                    )
                }
                // The click handler captures the value assigned here, so the menu always reflects
                // the area this card was built for.
                chipView?.setOnClickListener { view ->
                    showAreaMenu(value, this, view)
                }
            }
            // Listeners run before lastSearchArea is updated, and they receive the value that was
            // just stored.
            listeners.forEach { it.onSearchAreaChanged(oldValue, value) }

            // Skipping named areas means lastSearchArea only ever holds MapArea, WorldwideArea or
            // null.
            if (oldValue !is SearchArea.NamedArea) {
                lastSearchArea = oldValue
            }
        }

    val editText: EditText
        get() = searchView.editText

    val text: CharSequence
        get() = searchView.text

    /**
     * Listeners are compared with contains, so adding an equal listener a second time does
     * nothing.
     */
    fun addSearchAreaListener(listener: SearchAreaChangeListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Stores both the current and the previous area so the card and the fallback can be rebuilt
     * after recreation.
     */
    override fun onSaveInstanceState(): Parcelable =
        SavedState(super.onSaveInstanceState()).also {
            it.searchArea = searchAreaChip
            it.previousSearchArea = lastSearchArea
        }

    /**
     * Any state this class did not produce goes straight to FrameLayout.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        // Assigning the chip runs the setter, which overwrites lastSearchArea with the old value,
        // so the restored previous area must be assigned afterwards.
        searchAreaChip = state.searchArea
        lastSearchArea = state.previousSearchArea

        super.onRestoreInstanceState(state.superState)
    }

    class SavedState : BaseSavedState {
        var searchArea: SearchArea? = null
        var previousSearchArea: SearchArea? = null

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads six strings in the same order writeToParcel writes them: class name, id and name
         * for the current area, then the same three for the previous one.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            val searchAreaClassName = parcel.readString()
            val searchAreaId = parcel.readString()
            val searchAreaName = parcel.readString()

            // An unknown or null class name gives a null area, and a NamedArea with no stored id
            // gets an empty id.
            searchArea = when (searchAreaClassName) {
                SearchArea.MapArea::class.java.name -> SearchArea.MapArea
                SearchArea.WorldwideArea::class.java.name -> SearchArea.WorldwideArea
                SearchArea.NamedArea::class.java.name -> SearchArea.NamedArea(
                    searchAreaId.orEmpty(),
                    searchAreaName
                )

                else -> null
            }

            val previousSearchAreaClassName = parcel.readString()
            val previousSearchAreaId = parcel.readString()
            val previousSearchAreaName = parcel.readString()

            previousSearchArea = when (previousSearchAreaClassName) {
                SearchArea.MapArea::class.java.name -> SearchArea.MapArea
                SearchArea.WorldwideArea::class.java.name -> SearchArea.WorldwideArea
                SearchArea.NamedArea::class.java.name -> SearchArea.NamedArea(
                    previousSearchAreaId.orEmpty(),
                    previousSearchAreaName
                )

                else -> null
            }
        }

        /**
         * Non-named areas write null for id and name, which keeps every record at three strings so
         * the reader stays aligned.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)

            out.writeString(searchArea?.javaClass?.name)
            out.writeString((searchArea as? SearchArea.NamedArea)?.id)
            out.writeString((searchArea as? SearchArea.NamedArea)?.name)

            out.writeString(previousSearchArea?.javaClass?.name)
            out.writeString((previousSearchArea as? SearchArea.NamedArea)?.id)
            out.writeString((previousSearchArea as? SearchArea.NamedArea)?.name)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which the platform looks up reflectively
             * when it unparcels the state.
             */
            @JvmField
            val CREATOR: Creator<SavedState> =
                object : Creator<SavedState> {
                    override fun createFromParcel(parcel: Parcel): SavedState {
                        return SavedState(parcel)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    fun addTransitionListener(transitionListener: TransitionListener) {
        searchView.addTransitionListener(transitionListener)
    }

    /**
     * Returns the id of the layout placed inside the search view, for callers that need a target
     * to add result content to.
     */
    fun getContainerId(): Int = searchViewContainer.id

    fun resetSearch() {
        searchView.clearText()
    }

    fun showSearch() {
        searchView.show()
    }

    fun isSearchShowing(): Boolean = searchView.isShowing()

    fun setAnimatedNavigationIcon(isAnimatedNavigationIcon: Boolean) {
        searchView.setAnimatedNavigationIcon(isAnimatedNavigationIcon)
    }

    fun setHint(text: CharSequence) {
        searchView.hint = text
    }

    fun setMenuItemsAnimated(isMenuItemsAnimated: Boolean) {
        searchView.setMenuItemsAnimated(isMenuItemsAnimated)
    }

    fun setStatusBarSpacerEnabled(isStatusBarSpacerEnabled: Boolean) {
        searchView.setStatusBarSpacerEnabled(isStatusBarSpacerEnabled)
    }

    fun setText(text: CharSequence?) {
        searchView.setText(text)
    }

    fun setupWithSearchBar(searchBar: SearchBar) {
        searchView.setupWithSearchBar(searchBar)
    }

    /**
     * Hooks up the inner SearchBar, copies the current area to the bar once, and then registers a
     * listener that forwards every later change.
     */
    fun setupWithSearchBar(extendedSearchBar: ExtendedSearchBar) {
        setupWithSearchBar(extendedSearchBar.searchBar)

        extendedSearchBar.setSearchAreaChip(searchAreaChip)
        this.addSearchAreaListener { _, newArea ->
            extendedSearchBar.setSearchAreaChip(newArea)
        }
    }

    /**
     * Applies the last non-named search area or the given fallback; a named area is replaced by the map area.
     */
    fun applyFallbackSearchArea(fallbackSearchArea: SearchArea) {
        // A named area in either place is replaced by MapArea. For example, lastSearchArea =
        // WorldwideArea gives WorldwideArea, and lastSearchArea = null with a NamedArea fallback
        // gives MapArea.
        searchAreaChip = (lastSearchArea ?: fallbackSearchArea).takeIf { it !is SearchArea.NamedArea }
            ?: SearchArea.MapArea
    }

    /**
     * Listener for search areas changes
     */
    fun interface SearchAreaChangeListener {
        fun onSearchAreaChanged(oldArea: SearchArea?, newArea: SearchArea?)
    }

    companion object {
        /**
         * Generated once when the companion object is initialised, so it stays fixed for the life
         * of the process.
         */
        val containerId = generateViewId()

        /**
         * Driven by the transition listener registered in init. SHOWING and HIDING are the only
         * states handled; every other state leaves the card untouched.
         */
        private fun onSearchViewStateChanged(
            extendedSearchView: ExtendedSearchView,
            searchView: SearchView,
            previousState: TransitionState,
            newState: TransitionState,
        ) {
            // Any running animation is cancelled before visibility and scale change, so an
            // unfinished hide cannot later end with the card gone.
            if (newState == TransitionState.SHOWING) {
                extendedSearchView.chipView?.animate()?.cancel()
                extendedSearchView.chipView?.visibility = VISIBLE

                // A named area appears at once, with no entrance animation.
                if (extendedSearchView.searchAreaChip is SearchArea.NamedArea) {
                    return
                }

                // The card starts fully transparent at zero scale, then grows and fades in after a
                // 50ms delay.
                extendedSearchView.chipView?.alpha = 0f
                extendedSearchView.chipView?.scaleX = 0f
                extendedSearchView.chipView?.scaleY = 0f
                extendedSearchView.chipView?.animate()
                    ?.setStartDelay(50)
                    ?.scaleX(1f)
                    ?.scaleY(1f)
                    ?.alpha(1f)
                    ?.setInterpolator(AccelerateInterpolator())
                    ?.start()
            } else if (newState == TransitionState.HIDING) {
                // Resetting alpha and scale to 1 ensures the exit animation starts from full size,
                // even if the entrance animation had not finished.
                extendedSearchView.chipView?.animate()?.cancel()
                extendedSearchView.chipView?.alpha = 1f
                extendedSearchView.chipView?.scaleX = 1f
                extendedSearchView.chipView?.scaleY = 1f

                // A named area is hidden immediately instead of animating out.
                if (extendedSearchView.searchAreaChip is SearchArea.NamedArea) {
                    extendedSearchView.chipView?.visibility = GONE
                    return
                }

                // The animator starts on its own, and the end action sets the card to GONE once it
                // has shrunk and faded out.
                extendedSearchView.chipView?.animate()
                    ?.scaleX(0f)
                    ?.scaleY(0f)
                    ?.alpha(0f)
                    ?.setInterpolator(AccelerateInterpolator())
                    ?.withEndAction {
                        hideChipView(extendedSearchView)
                    }
            }
        }

        private fun hideChipView(extendedSearchView: ExtendedSearchView) {
            extendedSearchView.chipView?.visibility =
                GONE
        }

        /**
         * This is the card's click handler. A named area is cleared right away; otherwise a menu
         * offers MapArea or WorldwideArea.
         */
        private fun showAreaMenu(
            searchArea: SearchArea,
            extendedSearchView: ExtendedSearchView,
            anchor: View,
        ) {
            // For a named card, tapping it goes back to the last non-named area, or to MapArea if
            // there is none.
            if (searchArea is SearchArea.NamedArea) {
                extendedSearchView.applyFallbackSearchArea(SearchArea.MapArea)
                return
            }
            // The themed wrapper styles the popup, and the tapped card serves as its anchor.
            val popupMenu = PopupMenu(
                ContextThemeWrapper(
                    extendedSearchView.context,
                    de.alpstein.alpregio.Schwarzwald.R.style.AppTheme_PopupMenu
                ),
                anchor
            ).apply {
                inflate(de.alpstein.alpregio.Schwarzwald.R.menu.change_search_area_popup_menu)
                // Makes the group checkable and exclusive, so checking one item unchecks the
                // other.
                menu?.setGroupCheckable(de.alpstein.alpregio.Schwarzwald.R.id.group_change_search_area, true, true)

                // Any area other than WorldwideArea checks the map item, matching the card's
                // current label.
                when (searchArea) {
                    is SearchArea.WorldwideArea -> {
                        menu?.findItem(de.alpstein.alpregio.Schwarzwald.R.id.item_worldwide)?.isChecked = true
                    }

                    else -> {
                        menu?.findItem(de.alpstein.alpregio.Schwarzwald.R.id.item_map_area)?.isChecked = true
                    }
                }

                setOnMenuItemClickListener { item ->
                    onAreaMenuItemSelected(this, extendedSearchView, item)
                }
            }
            popupMenu.show()
        }

        /**
         * Setting searchAreaChip rebuilds the card and notifies listeners, so no further work is
         * needed here.
         */
        private fun onAreaMenuItemSelected(
            popupMenu: PopupMenu,
            extendedSearchView: ExtendedSearchView,
            item: MenuItem,
        ): Boolean {
            when (item.itemId) {
                de.alpstein.alpregio.Schwarzwald.R.id.item_map_area -> {
                    popupMenu.menu?.findItem(de.alpstein.alpregio.Schwarzwald.R.id.item_map_area)?.isChecked = true
                    extendedSearchView.searchAreaChip = SearchArea.MapArea
                }

                de.alpstein.alpregio.Schwarzwald.R.id.item_worldwide -> {
                    popupMenu.menu?.findItem(de.alpstein.alpregio.Schwarzwald.R.id.item_worldwide)?.isChecked = true
                    extendedSearchView.searchAreaChip = SearchArea.WorldwideArea
                }
            }

            // Returns true for every item, including ids not listed above, so every click counts
            // as handled.
            return true
        }
    }

    /**
     * This block comes after all property declarations, so listeners and chipView are already
     * initialised when the setter first runs below.
     */
    init {
        addView(searchView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        elevation = searchView.elevation
        setBackgroundColor(context.getColor(com.zendelix.skyline.R.color.transparent))
        // The container goes inside the search view, so its content is shown and hidden together
        // with the search view.
        searchView.addView(
            searchViewContainer,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        searchView.addTransitionListener { view, previousState, newState ->
            onSearchViewStateChanged(this, view, previousState, newState)
        }

        // Long queries are truncated with an ellipsis at the end.
        searchView.editText.ellipsize = TextUtils.TruncateAt.END

        // At this point no listener is registered and the old value is null, so lastSearchArea
        // stays null and only the card is built.
        searchAreaChip = SearchArea.MapArea
    }
}
