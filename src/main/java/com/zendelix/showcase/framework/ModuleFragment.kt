/*
 * Base for the app's full-screen modules. It routes opening and closing through the host's
 * BaseFragment.Callbacks and adds helpers for the title, toolbar, keyboard and touches. Navigation
 * is an inner class, so every instance from navigation() acts for this fragment. The title works
 * as a pair: showTitle saves the previous activity title and onPause puts it back.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.getSystemService
import androidx.lifecycle.LifecycleOwner
import de.alpstein.alpregio.Schwarzwald.R

/** A screen of the app that [com.zendelix.showcase.MainActivity] hosts. */
open class ModuleFragment : BaseFragment() {

    /** Opens other modules over this one. */
    inner class Navigation {
        fun showModule(fragment: ModuleFragment, arguments: Bundle?) {
            getCallbacks()?.openFragment(fragment, arguments)
        }
    }

    /**
     * A new object on each call; it holds no state of its own.
     */
    fun navigation() = Navigation()

    /**
     * Null until showTitle runs. It is kept after onPause, so each pause restores the same saved
     * title.
     */
    private var barTitle: CharSequence? = null

    /** Titles the bar while the module shows; leaving the module gives the bar back its title. */
    fun showTitle(title: CharSequence) {
        // Saved before it is overwritten, so onPause can restore it.
        barTitle = activity?.title
        activity?.title = title
    }

    override fun onPause() {
        // Restored on every pause, not only when leaving, for example when another activity comes
        // on top.
        barTitle?.let { activity?.title = it }
        super.onPause()
    }

    /** What observes the module's views: it ends with them. */
    fun lifecycleOwner(): LifecycleOwner = viewLifecycleOwner

    /** The module's own toolbar: its back arrow leaves the module. */
    fun setupToolbar(toolbar: Toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(R.string.back)
        // The back arrow does exactly what close() does.
        toolbar.setNavigationOnClickListener { close() }
    }

    /** The module's root view takes the touches, so none reach the module below it. */
    fun setupRootView(view: View) {
        // A clickable view consumes the touches that reach it, so taps on empty areas don't fall
        // through to the module drawn below.
        view.isClickable = true
    }

    fun hideKeyboard() {
        // Without a view there is no window token to hide the keyboard from.
        val view = view ?: return
        requireContext().getSystemService<InputMethodManager>()?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Leaves this module: back to the one below it, or out of the app when there is none. */
    fun close() {
        // Does nothing when the host doesn't implement Callbacks.
        getCallbacks()?.close()
    }
}
