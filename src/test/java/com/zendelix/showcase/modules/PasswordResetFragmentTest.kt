/*
 * Checks under Robolectric that the password reset screen gets the backend's lost-password URL and
 * an optional custom title as arguments. Once shown through the main activity, it loads that URL
 * in its WebView and keeps a follow-up link from the same page inside that view. Closing the
 * screen gives the activity its default title back.
 */
package com.zendelix.showcase.modules

import android.webkit.WebView
import com.zendelix.backend.ApiBackend
import com.zendelix.sdk.OAX
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordResetFragmentTest {

    @Test
    fun showsTheServersLostPasswordPageAndKeepsLinksInIt() = ApiBackend().use { backend ->
        backend.connect(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = PasswordResetFragment.create(OAX(activity))
        val url = "${backend.url}/project/de.alpstein.alpregio.Schwarzwald/community/password/lost?embedded=false"
        assertEquals(url, screen.requireArguments().getString("url"))
        assertEquals("Own title", PasswordResetFragment.create(OAX(activity), "Own title").requireArguments().getString("module_title"))

        activity.showModule(screen)
        // showModule only queues the fragment transaction, and running it here creates the view
        // that requireView needs.
        activity.supportFragmentManager.executePendingTransactions()
        val page = screen.requireView() as WebView
        assertEquals(url, shadowOf(page).lastLoadedUrl)
        assertEquals("Reset password", activity.title)

        // A true result means the screen handled the link itself, and the shadow's last loaded URL
        // confirms it stayed in the same WebView.
        assertTrue(screen.handleUrl("$url&step=2"))
        assertEquals("$url&step=2", shadowOf(page).lastLoadedUrl)
        activity.close()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals("Schwarzwald", activity.title)
    }
}
