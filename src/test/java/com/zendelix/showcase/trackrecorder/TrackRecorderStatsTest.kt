/*
 * Drives the track recorder's stats settings screen under Robolectric. The screen is opened
 * through the "track_recorder" link, with the app pointed at a local ApiBackend. Each test waits
 * for the loaded categories, then clicks field slots, radio options, the reset entry or the
 * category picker. It checks slot titles, options and what TrackingSettings stores for "hiking".
 * The expected titles come from the backend's category tree and track stats lists.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceCategory
import com.zendelix.backend.ApiBackend
import com.zendelix.forgetLibrarySingletons
import com.zendelix.idleUntil
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.architecture.viewmodel.TrackRecorderViewModel
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.RadioButtonPreference
import de.alpstein.alpregio.Schwarzwald.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TrackRecorderStatsTest {

    /**
     * Initializers run in order, so forgetLibrarySingletons runs before the backend connects and
     * re-runs the application's onCreate; JUnit builds a new instance, and so a new server, for
     * each test.
     */
    private val app = RuntimeEnvironment.getApplication().also { forgetLibrarySingletons() }
    private val backend = ApiBackend().apply { connect(app) }

    @After
    fun stop() = backend.close()

    /** The screen as the tracking notification's link opens it. */
    private fun open(): Pair<MainActivity, TrackRecorderStatsPreferenceFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.createLinkIntent(app, "track_recorder")).setup().get()
        val module = activity.supportFragmentManager.findFragmentById(R.id.module_container) as TrackRecorderStatsModule
        val screen = module.childFragmentManager.findFragmentById(R.id.settings_container) as TrackRecorderStatsPreferenceFragment
        val values = ViewModelProvider(screen)[TrackRecorderViewModel::class.java].statsCategoriesFlow
        // True only once the view model holds categories, the screen has preferences and slot 0
        // shows a title rather than the "-" placeholder; the extra idle then runs main-thread work
        // still queued.
        idleUntil { values.value?.isNotEmpty() == true && screen.preferenceScreen.preferenceCount > 0 && fields(activity).first() != "-" }
        shadowOf(Looper.getMainLooper()).idle()
        return activity to screen
    }

    private fun field(activity: MainActivity, slot: Int) =
        activity.findViewById<View>(listOf(R.id.stats_field1, R.id.stats_field2, R.id.stats_field3, R.id.stats_field4, R.id.stats_field5)[slot])

    /**
     * Always five entries; "-" marks a slot that lacks its view, its title view or its text.
     */
    private fun fields(activity: MainActivity) = (0..4).map { field(activity, it)?.findViewById<TextView>(R.id.title)?.text?.toString() ?: "-" }

    /**
     * Titles inside each top-level PreferenceCategory, in order; top-level preferences that are
     * not categories are left out.
     */
    private fun TrackRecorderStatsPreferenceFragment.options() = (0 until preferenceScreen.preferenceCount).map(preferenceScreen::getPreference)
        .filterIsInstance<PreferenceCategory>().flatMap { group -> (0 until group.preferenceCount).map { group.getPreference(it).title.toString() } }

    /**
     * Runs queued main-thread work, then lays the window out at a fixed 1080 by 4000 pixels, so
     * newly added views have sizes before they are clicked or searched.
     */
    private fun settle(activity: MainActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        activity.window.decorView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        activity.window.decorView.layout(0, 0, 1080, 4000)
    }

    @Test
    fun fromTheLinkASlotIsChosenStoredAndReset() {
        val (activity, screen) = open()
        // These are the backend's hiking defaults in order; no slot is chosen yet in portrait, so
        // only the idle message shows and there are no options.
        assertEquals(listOf("Duration", "Distance", "Ascent", "Descent", "Altitude"), fields(activity))
        assertEquals(LoadingStateView.State.IDLE_MESSAGE, screen.loadingStateView()!!.state)
        assertEquals(emptyList<String>(), screen.options())

        field(activity, 1).findViewById<View>(R.id.background).performClick()
        settle(activity)
        // The backend's track stats in group order minus heart rate, which the app does not show;
        // slot 1 holds distance, so that option is checked and marked Default.
        assertEquals(listOf("Duration", "Distance", "Speed", "Average speed", "Ascent", "Descent", "Altitude"), screen.options())
        val distance = screen.findPreference<RadioButtonPreference>("distance")!!
        assertTrue(distance.isChecked)
        assertEquals("Default", distance.summary)

        screen.findPreference<RadioButtonPreference>("speed")!!.performClick()
        settle(activity)
        // Index 1 is slot 1, now SPEED, and the slot is retitled to match.
        assertEquals(TrackStatsType.SPEED, TrackingSettings(app).getStatsTypes("hiking")!![1])
        assertEquals("Speed", fields(activity)[1])

        // Clicks the only view in the window that shows the last top-level preference's title;
        // single fails if that title is shown more or less than once.
        screen.preferenceScreen.getPreference(screen.preferenceScreen.preferenceCount - 1).let { reset ->
            activity.window.decorView.let { root -> ArrayList<View>().also { root.findViewsWithText(it, reset.title, View.FIND_VIEWS_WITH_TEXT) } }
        }.single().performClick()
        settle(activity)
        // Reset removes hiking's stored list, so slot 1 falls back to its default, Distance.
        assertNull(TrackingSettings(app).getStatsTypes("hiking"))
        assertEquals("Distance", fields(activity)[1])
    }

    @Test
    fun anotherCategoryIsPickedFromTheHeader() {
        val (activity, screen) = open()
        field(activity, 3).findViewById<View>(R.id.background).performClick()
        settle(activity)
        activity.findViewById<View>(R.id.selection_button_category).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.single()
            .childFragmentManager.findFragmentByTag("track_category_picker") as TrackCategoryPickerFragment
        val list = (picker.dialog as AlertDialog).listView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        settle(activity)
        // These are the backend's cycling defaults, after picking item 1.
        assertEquals(listOf("Duration", "Distance", "Speed", "Average speed", "Ascent"), fields(activity))
        // Slot 3 stays chosen, and cycling's default there is average speed, so that option says
        // Default; descent is not a cycling default and has no summary.
        assertEquals(listOf("Default", null), listOf("average_speed", "descent").map { screen.findPreference<RadioButtonPreference>(it)!!.summary })
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePreselectsTheFirstSlot() {
        val (_, screen) = open()
        // Landscape chooses slot 0 without a click, so hiking's first default, duration, is
        // checked.
        assertTrue(screen.findPreference<RadioButtonPreference>("duration")!!.isChecked)
    }

    @Test
    fun aFailedLoadShowsTheMessage() = listOf("/category/tree", "/platformdata/trackstats").forEach { request ->
        backend.failing = request
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.createLinkIntent(app, "track_recorder")).setup().get()
        val module = activity.supportFragmentManager.findFragmentById(R.id.module_container) as TrackRecorderStatsModule
        val screen = module.childFragmentManager.findFragmentById(R.id.settings_container) as TrackRecorderStatsPreferenceFragment
        idleUntil { screen.loadingStateView()!!.state == LoadingStateView.State.ERRONEOUS_MESSAGE }
        assertEquals(app.getString(R.string.unknown_error), screen.loadingStateView()!!.message)
        // Nothing here reloads, so no reload button is shown.
        assertEquals(0, ArrayList<View>().also { screen.loadingStateView()!!.findViewsWithText(it, app.getString(R.string.reload), View.FIND_VIEWS_WITH_TEXT) }.size)
    }
}
