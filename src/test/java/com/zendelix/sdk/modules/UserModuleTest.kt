/*
 * Exercises the OAX user module against a backend connected to the Robolectric application. Each
 * test signs in through the module, waits for its asynchronous results with await, and checks the
 * session, profile and account settings that come back. JUnit builds a new instance for every
 * test, so each test gets its own backend, and stop closes it afterwards. The last test skips the
 * backend and reads User straight from JSON through the shared validating mapper.
 */
package com.zendelix.sdk.modules

import com.zendelix.await
import com.zendelix.backend.ApiBackend
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserModuleTest {

    /**
     * Connecting in the field initializer puts the backend in place before any test body calls the
     * module.
     */
    private val backend = ApiBackend().apply { connect(RuntimeEnvironment.getApplication()) }
    private val user = OAX(RuntimeEnvironment.getApplication()).community().user()

    @After
    fun stop() = backend.close()

    @Test
    fun logInAutoLogInAndLogOutAgainstTheServer() {
        // The !! after await fails the test at once if the log-in yields no result, instead of at
        // a later check.
        val login = user.login("Anna", "secret").await()!!
        assertTrue(login.isSuccess)
        assertEquals("Anna", user.activeSession!!.username)
        val profile = user.profile().await()!!
        // Comparing a pair checks the first name and the contact email in one assertion, so a
        // failure shows both values.
        assertEquals("Anna" to "Anna@users.invalid", profile.firstName to profile.contact.email)
        assertEquals(login.session!!.userId, profile.id)
        assertFalse(profile.membership.isProUser)
        assertEquals(TranslationPreference.ALL, profile.accountSettings.translationPreference)

        // autoLogin reuses the stored session, so its token must equal the one from the log-in
        // above, and canAutoLogin is true while that session exists.
        val again = user.autoLogin().await()!!
        assertTrue(again.isSuccess)
        assertEquals(login.session!!.token, again.session!!.token)
        assertTrue(user.canAutoLogin().await()!!)

        // Logout clears the session, so auto log-in is refused and profile yields null instead of
        // a user.
        assertTrue(user.logout().await()!!.isSuccess)
        assertNull(user.activeSession)
        assertFalse(user.canAutoLogin().await()!!)
        assertFalse(user.autoLogin().await()!!.isSuccess)
        assertNull(user.profile().await())
    }

    @Test
    fun refusedLogInsLeaveTheUserSignedOut() {
        // An empty password is refused with a message of its own, so the check of the credentials
        // is never reached.
        assertEquals("Name and password are required", user.login("Anna", "").await()!!.message)
        assertTrue(user.login("Anna", "secret").await()!!.isSuccess)
        // A failed log-in after a successful one carries the wrong-password message.
        val wrong = user.login("anna", "guess").await()!!
        assertFalse(wrong.isSuccess)
        assertEquals("Wrong password", wrong.message)

        // A stored session that the server no longer knows signs the user out.
        user.activeSession = Session(token = "ended", username = "Anna")
        assertFalse(user.autoLogin().await()!!.isSuccess)
        assertNull(user.activeSession)
    }

    @Test
    fun translationPreferenceIsStoredInTheAccount() {
        user.login("Anna", "secret").await()
        // The returned user and a fresh profile read both carry the new preference, so the change
        // holds beyond the call that made it.
        val changed = user.setTranslationPreference(TranslationPreference.MY_LANGUAGE).await()!!
        assertEquals(TranslationPreference.MY_LANGUAGE, changed.accountSettings.translationPreference)
        assertEquals(TranslationPreference.MY_LANGUAGE, user.profile().await()!!.accountSettings.translationPreference)
    }

    @Test
    fun userIsReadFromTheApiJson() {
        // The JSON holds an unknown field, a null entry in connectedAccounts, and nested
        // membership and timestamp objects, so each case of the validating mapper is covered.
        val json = """{"id":"7","firstName":"Ben","contact":{"email":"ben@example.org"},"unknown":1,
            "membership":{"level":2,"isProUser":true},"meta":{"timestamp":{"lastModifiedAt":"2026-01-02"}},
            "connectedAccounts":[{"id":"c","title":"Club","isConnected":true},null],
            "accountSettings":{"translationPreference":"MY_LANGUAGE"}}"""
        val read = ObjectMappers.getSharedValidatingMapper().readValue(json, User::class.java)

        assertEquals(2, read.membership.level)
        assertTrue(read.membership.isProUser)
        assertEquals("2026-01-02", read.meta.timestamp.lastModifiedAt)
        // Only one title is left, so the null array entry was dropped instead of read as an
        // account.
        assertEquals(listOf("Club"), read.connectedAccounts.map { it.title })
        // A user without connectedAccounts gets an empty list, not null.
        assertTrue(ObjectMappers.getSharedValidatingMapper().readValue("""{"id":"8"}""", User::class.java).connectedAccounts.isEmpty())
    }
}
