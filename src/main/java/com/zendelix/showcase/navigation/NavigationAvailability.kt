/*
 * Decides whether navigation output runs: true when the navigation__enabled boolean resource is
 * set, otherwise only when the application's component exists and reports navigation access.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import com.zendelix.navigation.R
import com.zendelix.showcase.OAApplication

object NavigationAvailability {

    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        // Enabled by the resource flag or by the application component.
        if (context.resources.getBoolean(R.bool.navigation__enabled)) {
            return true
        }

        val component = OAApplication.reactComponent(context)
        return component != null && component.hasNavigationAccess()
    }
}
