/*
 * Launches the main activity under Robolectric and checks four things: that it runs in
 * OAApplication, that its manifest theme is the app theme, that the action bar shows the app name,
 * and that the module container view exists.
 */
package com.zendelix.showcase

import de.alpstein.alpregio.Schwarzwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherComesUpInTheAppWithItsThemeAndModuleContainer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.application is OAApplication)
        assertEquals(R.style.AppTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        assertNotNull(activity.findViewById(R.id.module_container))
    }
}
