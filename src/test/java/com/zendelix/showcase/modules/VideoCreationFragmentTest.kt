/*
 * Drives the video creation form under Robolectric against a local ApiBackend, once for a free
 * member and once for a paid one. Each test signs in and puts a user parsed from JSON into
 * UserLiveData, so the membership flag is known before the form opens. It then shows the fragment
 * through the main activity and drains pending transactions and the main looper so the views are
 * bound. The tests flip switches or press buttons and then read the views, the child dialog tagged
 * video_creation_dialog, the requests the backend recorded and the latest toast.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.zendelix.await
import com.zendelix.backend.ApiBackend
import com.zendelix.forgetLibrarySingletons
import com.zendelix.idleUntil
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.videocreation.MusicSelectionFragment
import com.zendelix.showcase.content.videocreation.ProUpgradeDialogFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.livedata.UserLiveData
import de.alpstein.alpregio.Schwarzwald.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoCreationFragmentTest {

    /**
     * JUnit builds a new instance for each test, so these fields run in order for every test:
     * singletons are forgotten first, then the backend connects, then the activity is built.
     */
    private val app = RuntimeEnvironment.getApplication().also { forgetLibrarySingletons() }
    private val backend = ApiBackend().apply { connect(app) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each test owns the backend created by its field initializer, and this closes it.
     */
    @After
    fun stop() = backend.close()

    /** Signed in, with the membership the test gives the user. */
    private fun signIn(paid: Boolean) {
        // The login must succeed before the user value is replaced, and isProUser in the JSON is
        // taken from paid.
        assertTrue(OAX(app).community().user().login("Anna", "secret").await()!!.isSuccess)
        UserLiveData.factory.getInstance(app).value = ObjectMappers.getSharedValidatingMapper()
            .readValue("""{"id":"1","membership":{"level":1,"isProUser":$paid}}""", User::class.java)
    }

    /**
     * By default it opens a screen with a track id, type and title, while VideoCreationFragment()
     * with no arguments gives a bare screen. The looper is idled after the transaction so that
     * posted work finishes before any assertion.
     */
    private fun open(screen: VideoCreationFragment = VideoCreationFragment.newInstance("t1", OoiType.FACILITY, "Feldberg loop")) = screen.also {
        activity.showModule(it)
        activity.supportFragmentManager.executePendingTransactions()
        idleUntil { true }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The caller's expected view type picks T, so a wrong type fails only where the result is
     * used.
     */
    private fun <T : View> VideoCreationFragment.view(id: Int): T = requireView().findViewById(id)

    private fun VideoCreationFragment.dialog(): AlertDialogFragment {
        // The dialog appears after posted work, so this waits for the tag before casting, and the
        // cast fails if another fragment holds that tag.
        idleUntil { childFragmentManager.findFragmentByTag("video_creation_dialog") != null }
        return childFragmentManager.findFragmentByTag("video_creation_dialog") as AlertDialogFragment
    }

    @Test
    fun nonProFormForcesTheProOptionsBackAndOffersTheUpgrade() {
        signIn(paid = false)
        val screen = open()
        assertEquals("Random", screen.view<SelectionButton>(R.id.music_selection).valueText)
        assertEquals(R.drawable.ic_pro_plus_black_24dp, shadowOf(screen.view<ImageView>(R.id.image_video_settings_pro_icon).drawable).createdFromResId)
        screen.view<SwitchCompat>(R.id.switch_one_minute_video).isChecked = true
        screen.view<SwitchCompat>(R.id.switch_publish_to_youtube).isChecked = false
        // The revert runs in work posted to the main looper, so the looper is idled before the
        // switches are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.view<SwitchCompat>(R.id.switch_one_minute_video).isChecked)
        assertTrue(screen.view<SwitchCompat>(R.id.switch_publish_to_youtube).isChecked)
        assertTrue(screen.childFragmentManager.fragments.any { it is ProUpgradeDialogFragment })
    }

    @Test
    fun proFormChoosesMusicAndCreatesTheVideoThroughTheApi() {
        signIn(paid = true)
        val screen = open()
        assertEquals(R.drawable.ic_pro_checked_black, shadowOf(screen.view<ImageView>(R.id.image_community_pro_icon).drawable).createdFromResId)
        screen.view<SelectionButton>(R.id.music_selection).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // The music list is opened in the activity's fragment manager, not the screen's child
        // manager, and single fails if it is missing or shown twice.
        val music = activity.supportFragmentManager.fragments.single { it is MusicSelectionFragment }.requireView() as RadioGroup
        (0 until music.childCount).map { music.getChildAt(it) as RadioButton }.single { it.text == "Over the ridges" }.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals("Over the ridges", screen.view<SelectionButton>(R.id.music_selection).valueText)

        screen.view<SwitchCompat>(R.id.switch_one_minute_video).isChecked = true
        screen.view<View>(R.id.button_create).performClick()
        val dialog = screen.dialog()
        // The request carries the music key ridges for the title shown as Over the ridges.
        assertEquals("ridges", backend.flightVideoRequests.last()["music"].asText())
        assertFalse(backend.flightVideoRequests.last()["publishToYoutube"].asBoolean())
        assertEquals(app.getString(R.string.flightVideo_created1), (dialog.dialog as AlertDialog).findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.executePendingTransactions()
        assertFalse(screen.isAdded)
    }

    @Test
    fun anEmptyTitleGetsTheErrorDialogAndOfflineOrMissingArgumentsNoRequest() {
        signIn(paid = false)
        val screen = open()
        screen.view<EditText>(R.id.ooi_title).setText("")
        screen.view<View>(R.id.button_create).performClick()
        assertEquals(app.getString(R.string.tourplanner_flightVideo_error), screen.dialog().message)
        assertEquals("random", backend.flightVideoRequests.last()["music"].asText())

        val bare = open(VideoCreationFragment())
        bare.view<View>(R.id.button_create).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(bare.childFragmentManager.findFragmentByTag("video_creation_dialog"))

        // With no active network info, code that asks ConnectivityManager sees the device as
        // offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        bare.view<View>(R.id.button_create).performClick()
        assertEquals(app.getString(R.string.alert_offline_text), ShadowToast.getTextOfLatestToast())
    }
}
