/*
 * Base of the app's fragments. It gives them a typed route to the host activity and shows dialogs
 * as child fragments. Callbacks is found by casting the activity at call time, so it is null
 * before attach, after detach, or in an activity that doesn't implement it.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/** A fragment of the app, which reaches the activity that hosts it through [Callbacks]. */
open class BaseFragment : Fragment() {

    /**
     * Marks a fragment's field for its listener: the parent fragment or activity that implements
     * the field's type, set when the fragment is attached.
     */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Listener

    /** What the hosting activity does for its fragments. */
    interface Callbacks {
        /** Shows [fragment] over the current module, with [arguments] added to its own. */
        fun openFragment(fragment: ModuleFragment, arguments: Bundle?)

        /** Leaves the current module. */
        fun close()
    }

    /**
     * ModuleFragment calls it with ?., so without such a host its navigation and close do nothing.
     */
    fun getCallbacks(): Callbacks? = activity as? Callbacks

    /** Shows [dialog] over this fragment; its result comes back to this fragment. */
    fun showDialog(dialog: DialogFragment, tag: String?) {
        // The child fragment manager makes this fragment the dialog's parentFragment. That is how
        // AlertDialogFragment and DurationPickerDialog find their listener.
        dialog.show(childFragmentManager, tag)
    }
}
