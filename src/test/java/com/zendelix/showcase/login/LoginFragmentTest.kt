/*
 * A Robolectric test that runs a sign-in, a profile change and a sign-out through the screens of
 * MainActivity against ApiBackend. It watches the result through the activity's SettingsViewModel.
 * The login screen is opened over an empty module and filled in through its fields. The logout
 * runs as a LogoutFragment added under LogoutHost, which stores the result it receives.
 */
package com.zendelix.showcase.login

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.backend.ApiBackend
import com.zendelix.forgetLibrarySingletons
import com.zendelix.idleUntil
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.architecture.viewmodel.SettingsViewModel
import com.zendelix.showcase.community.account.LogoutFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.sdk.objects.ooi.TranslationPreference
import de.alpstein.alpregio.Schwarzwald.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {

    /** The part of the settings that signs out: hosts the logout and hears its result. */
    class LogoutHost : Fragment(), LogoutFragment.OnLogoutListener {
        /**
         * Stays null until onLogout delivers a result, and the test waits on that.
         */
        var result: LogoutResult? = null

        override fun onLogout(fragment: LogoutFragment, result: LogoutResult?) {
            this.result = result
        }
    }

    /**
     * forgetLibrarySingletons runs inside apply, before connect and before the activity is built.
     */
    private val backend = ApiBackend().apply { forgetLibrarySingletons(); connect(RuntimeEnvironment.getApplication()) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val viewModel = ViewModelProvider(activity)[SettingsViewModel::class.java]

    @After
    fun stop() = backend.close()

    /**
     * Types into the login screen's fields and taps its button, just as a user would.
     */
    private fun logIn(name: String, password: String) {
        activity.findViewById<EditText>(R.id.login_name).setText(name)
        activity.findViewById<EditText>(R.id.login_password).setText(password)
        activity.findViewById<TextView>(R.id.login_button).performClick()
    }

    @Test
    fun typedLogInSignsTheUserInAndLogOutClearsIt() {
        val module = ModuleFragment()
        activity.showModule(module, false)
        activity.supportFragmentManager.executePendingTransactions()
        LoginNavigation.showLogin(module, false, LoginOrigin.COMMUNITY)
        activity.supportFragmentManager.executePendingTransactions()
        viewModel.getUser().observeForever { }

        // An empty password is refused with a message and never signs the user in.
        logIn("Anna", "")
        val message = activity.findViewById<TextView>(R.id.login_message)
        idleUntil { message.text.isNotEmpty() }
        assertEquals("Name and password are required", message.text.toString())

        logIn("Anna", "secret")
        idleUntil { viewModel.getUser().value != null }
        assertEquals("Anna", viewModel.getUser().value!!.firstName)
        activity.supportFragmentManager.executePendingTransactions()
        // After a successful login only the module remains in the activity's fragments, so the
        // login screen has gone.
        assertEquals(listOf(module), activity.supportFragmentManager.fragments)

        viewModel.setTranslationPreference(TranslationPreference.MY_LANGUAGE)
        idleUntil { viewModel.getUser().value!!.accountSettings.translationPreference == TranslationPreference.MY_LANGUAGE }

        val host = LogoutHost()
        // commitNow attaches the host at once, so its child fragment manager can take the logout
        // fragment straight away.
        activity.supportFragmentManager.beginTransaction().add(host, "settings").commitNow()
        host.childFragmentManager.beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commitNow()
        idleUntil { host.result != null }
        assertTrue(host.result!!.isSuccess)
        // After the logout, a reload of the user must clear the view model's user to null.
        viewModel.reloadUser()
        idleUntil { viewModel.getUser().value == null }
    }
}
