/*
 * A horizontal row of a material SearchBar and a text chip naming the current search area. The bar
 * takes all spare width through layout weight, and the chip shows only while an area is set.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.search.SearchBar
import com.zendelix.navigation.R
import com.zendelix.showcase.search.SearchArea

/** The search bar that opens an ExtendedSearchView, showing the search area beside it. */
class ExtendedSearchBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Public, so callers configure the SearchBar itself.
     */
    val searchBar = SearchBar(context)
    private val areaChip = TextView(context)

    init {
        // Width 0 with weight 1 lets the bar fill whatever the chip leaves.
        addView(searchBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(areaChip)
    }

    fun setSearchAreaChip(area: SearchArea?) {
        // Used as an expression with no else, so a new SearchArea subtype won't compile until it
        // is handled here.
        areaChip.text = when (area) {
            is SearchArea.MapArea -> context.getString(R.string.search_region_map)
            is SearchArea.WorldwideArea -> context.getString(R.string.search_region_world)
            is SearchArea.NamedArea -> area.name
            null -> null
        }
        // Only null hides the chip; a NamedArea with an empty name still shows an empty chip.
        areaChip.visibility = if (area == null) GONE else VISIBLE
    }
}
