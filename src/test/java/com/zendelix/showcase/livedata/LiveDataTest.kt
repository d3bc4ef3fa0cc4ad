/*
 * Robolectric tests for the app's LiveData classes against ApiBackend, with a fresh OAX instance
 * in every test. UserMapsLiveData is checked for the maps it shows for the user's membership level
 * and for its retry delays. TrackLiveData is checked for following one track or any track across
 * both repositories. Tests seed shared preferences and files, switch the backend's availability
 * and the user's level, and observe forever so each LiveData stays active while the test waits on
 * its values.
 */
package com.zendelix.showcase.livedata

import android.net.ConnectivityManager
import android.os.Looper
import com.zendelix.await
import com.zendelix.backend.ApiBackend
import com.zendelix.forgetLibrarySingletons
import com.zendelix.idleUntil
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.showcase.map.data.UserMaps
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {

    /**
     * Field initialisers run in order, so forgetLibrarySingletons runs before the backend connects
     * and before OAX is built.
     */
    private val app = RuntimeEnvironment.getApplication().also { forgetLibrarySingletons() }
    private val backend = ApiBackend().apply { connect(app) }
    private val oa = OAX(app)

    @After
    fun stop() = backend.close()

    private fun signIn() {
        // Later calls rely on this session, so the login must report success.
        assertTrue(oa.community().user().login("Anna", "secret").await()!!.isSuccess)
    }

    /**
     * Reduces the maps to their names, or to null when there are no user maps.
     */
    private fun maps(userMaps: UserMaps?) = userMaps?.maps?.map { it.name }

    @Test
    fun userMapsFollowTheUsersLevelAndProfile() {
        signIn()
        val user = oa.community().user().profile().await()!!
        // A map configuration cached before, while the user was as now.
        oa.projectX().mapConfiguration(CachingOptions.builder().maxStale(86400).build()).await()
        // The stored level 0 and the profile's lastModifiedAt match the user now signed in.
        app.getSharedPreferences("user_cache_settings", 0).edit()
            .putInt("user_pro_level", 0).putString("user_last_modified_at", user.meta.timestamp.lastModifiedAt).commit()
        // There are two offline maps under the keys "summer/1" and "topo/2". At level 0 only
        // summer is shown, and after level 1 both are.
        app.getSharedPreferences("offline_map", 0).edit().putString("summer/1", "Feldberg").putString("topo/2", "Belchen").commit()
        // This directory exists only so the test can see it deleted after the level changes.
        File(app.filesDir, "ambient-cache").mkdirs()

        // The first load takes the cached configuration, even while the server is out of service.
        backend.unavailable = true
        val userMaps = UserMapsLiveData.getInstance(app)
        val seen = mutableListOf<List<String>?>()
        userMaps.observeForever { seen += maps(it) }
        // Setting the user's value is what starts the first load of the maps.
        UserLiveData.factory.getInstance(app).value = user
        idleUntil { seen.isNotEmpty() }
        assertEquals(listOf("summer"), seen.last())

        backend.unavailable = false
        backend.setMembershipLevel("Anna", 1)
        UserLiveData.factory.getInstance(app).reload()
        idleUntil { seen.last() == listOf("summer", "topo") }
        idleUntil { !File(app.filesDir, "ambient-cache").exists() }
        // The stored level follows the new membership level. The default of -9 would show that
        // nothing was stored.
        assertEquals(1, app.getSharedPreferences("user_cache_settings", 0).getInt("user_pro_level", -9))

        // A changed profile reloads too.
        val loads = seen.size
        // The count of loads taken before this call shows whether the changed translation
        // preference causes another load.
        oa.community().user().setTranslationPreference(TranslationPreference.MY_LANGUAGE).await()
        UserLiveData.factory.getInstance(app).reload()
        idleUntil { seen.size > loads }
    }

    @Test
    fun failedUserMapsRetryAfterFiveSecondsOnlineAndFifteenOffline() {
        backend.unavailable = true
        val userMaps = UserMapsLiveData.getInstance(app)
        userMaps.observeForever { }
        val looper = shadowOf(Looper.getMainLooper())
        // The next scheduled time minus the current uptime gives the delay until the retry, in
        // milliseconds.
        fun retryIn() = looper.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis()
        idleUntil { retryIn() == 5_000L }

        // Without active network info the device counts as offline, and the retry after this one
        // waits 15 seconds.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        looper.idleFor(Duration.ofSeconds(5))
        idleUntil { retryIn() == 15_000L }

        backend.unavailable = false
        looper.idleFor(Duration.ofSeconds(15))
        idleUntil { userMaps.value != null }
        assertEquals(listOf("summer"), maps(userMaps.value))
    }

    @Test
    fun trackLiveDataFollowsItsTrackInBothRepositoriesOrAnyTrack() {
        val repositories = RepositoryManager.instance(app)
        val one = TrackLiveData(app, "t1")
        // Without an id, this one follows whichever track was stored last.
        val any = TrackLiveData(app)
        one.observeForever { }
        any.observeForever { }
        assertNull(one.value)

        repositories.tracks.store("t1", """{"id":"t1","images":[{"id":"Morning"}]}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Morning", one.value!!.images[0].id)
        repositories.tracks.store("t1", """{"id":"t1","images":[{"id":"Evening"}]}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Evening" to "Evening", one.value!!.images[0].id to any.value!!.images[0].id)

        repositories.tracks.delete("t1")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(one.value)
        assertNull(any.value)
        // Once the track is deleted from tracks, a copy stored in foreignTracks under the same id
        // reaches one.
        repositories.foreignTracks.store("t1", """{"id":"t1","images":[{"id":"Shared"}]}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Shared", one.value!!.images[0].id)
        repositories.tracks.store("t2", """{"id":"t2","images":[{"id":"Other"}]}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Other", any.value!!.images[0].id)
        // modifyData returns a changed copy with the winter flag set. The observed value keeps the
        // flag false.
        assertTrue(one.modifyData(one.value!!) { it.isWinter(true) }.isWinter)
        assertFalse(one.value!!.isWinter)
    }
}
