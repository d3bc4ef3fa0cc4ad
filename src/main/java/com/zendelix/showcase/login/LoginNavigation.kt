package com.zendelix.showcase.login

import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.ModuleFragment

/**
 * Opens LoginFragment as a module of MainActivity, passing replace inverted as the second argument
 * of showModule. The fragment's activity must be a MainActivity, or the cast throws.
 */
object LoginNavigation {

    /**
     * Opens the log-in screen over [fragment]'s module, or in its place when [replace] is true. The
     * screen is the same for every [origin].
     */
    @JvmStatic
    fun showLogin(fragment: ModuleFragment, replace: Boolean, @Suppress("UNUSED_PARAMETER") origin: LoginOrigin) {
        (fragment.requireActivity() as MainActivity).showModule(LoginFragment(), !replace)
    }
}
