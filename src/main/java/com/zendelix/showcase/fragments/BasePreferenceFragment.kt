/*
 * A preference fragment that starts with an empty screen for a subclass to fill in code. It wraps
 * the preference list in a FrameLayout with a LoadingStateView centred on top. The loading view
 * exists only between onCreateView and onDestroyView, so loadingStateView() is null outside that
 * span. createGroup builds categories, but adding them to the screen is left to the caller.
 */
package com.zendelix.showcase.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.zendelix.showcase.framework.views.LoadingStateView

/** A preference screen that its subclass fills from code, with a loading state over the list. */
open class BasePreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Cleared in onDestroyView, so the fragment doesn't hold a view it no longer shows.
     */
    private var loadingView: LoadingStateView? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // An empty screen instead of one loaded from XML. Subclasses add preferences after this
        // runs.
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The super view holds the preference list. Wrapping it leaves the list as it is while
        // adding the overlay.
        val list = super.onCreateView(inflater, container, savedInstanceState)
        return FrameLayout(requireContext()).apply {
            addView(list)
            // Added after the list, so it draws on top. It starts IDLE, showing nothing.
            addView(LoadingStateView(context).also { loadingView = it },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onDestroyView() {
        // Cleared before super, so loadingStateView() gives null as soon as the view goes.
        loadingView = null
        super.onDestroyView()
    }

    /** The loading state over the list; null without a view. */
    fun loadingStateView(): LoadingStateView? = loadingView

    /** A new group titled [title] over [summary], not yet added to the screen. */
    fun createGroup(context: Context, title: String?, summary: String?, iconSpaceReserved: Boolean): PreferenceGroup =
        PreferenceCategory(context).apply {
            this.title = title
            this.summary = summary
            // Reserving icon space keeps titles aligned with preferences that have icons.
            isIconSpaceReserved = iconSpaceReserved
        }
}
