/*
 * Hands module opening to MainActivity, turning replace into the opposite flag.
 */
package com.zendelix.showcase.framework.navigation

import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.BaseFragment

/**
 * The fragment must be attached to a MainActivity, or requireActivity or the cast throws.
 */
object NavigationHelper {

    /** Opens the module named [module] over [fragment]'s, or in its place when [replace] is true. */
    @JvmStatic
    fun openModule(fragment: BaseFragment, replace: Boolean, module: String) {
        (fragment.requireActivity() as MainActivity).openModule(module, !replace)
    }
}
