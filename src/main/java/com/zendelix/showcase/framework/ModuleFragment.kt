package com.zendelix.showcase.framework

/** A screen of the app that [com.zendelix.showcase.MainActivity] hosts. */
open class ModuleFragment : BaseFragment() {

    /** Leaves this module: back to the one below it, or out of the app when there is none. */
    fun close() {
        if (parentFragmentManager.backStackEntryCount > 0) parentFragmentManager.popBackStack() else requireActivity().finish()
    }
}
