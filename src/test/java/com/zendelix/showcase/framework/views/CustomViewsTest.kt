/*
 * Robolectric tests for custom views inside a MainActivity: the centred-icon button, the tour
 * stats view with its duration picker, the search view's area chip and the map status banner for
 * the buddy beacon. Views are configured through attribute sets built in code or through shared
 * preferences written before the view is created. Tests act through clicks, text edits and looper
 * idling, then assert on texts, colours, the listeners' records and the main looper's next
 * scheduled time. TourEditor passes every edit from the stats view into its list. It opens a
 * DurationPickerDialog in its child fragment manager, and its onDurationSelected hands the choice
 * back to the stats view.
 */
package com.zendelix.showcase.framework.views

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Looper
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.buddybeacon.BuddyBeaconStatus
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.DurationPickerDialog
import com.zendelix.showcase.map.MapStatusBannerView
import com.zendelix.showcase.search.SearchArea
import de.alpstein.alpregio.Schwarzwald.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {

    /** The tour editor, as the stats view's missing caller: opens the duration picker and hands on its choice. */
    class TourEditor : ModuleFragment(), DurationPickerDialog.DurationPickerListener {
        /**
         * Set in onCreateView, so it can only be read after editor() has executed the transaction.
         */
        lateinit var stats: TourStatsView
        /**
         * Each TourClientEdit the stats view emits is appended here, so last() is the latest full
         * edit.
         */
        val edits = mutableListOf<TourClientEdit>()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The stats view is built with an empty attribute set, so it takes its defaults.
            stats = TourStatsView(requireContext(), Robolectric.buildAttributeSet().build())
            stats.setListener(object : TourStatsView.Listener {
                override fun onEditChanged(edit: TourClientEdit) { edits += edit }
            })
            // The picker opens with the current summary's duration, or null when there is no
            // summary, under the tag "duration" that the test looks up.
            stats.setDurationInputOnClickListener { summary -> DurationPickerDialog.newInstance(summary?.duration).show(childFragmentManager, "duration") }
            return stats
        }

        /**
         * Forwarding the picked days, hours and minutes to the stats view is what turns the
         * dialog's choice into an edit.
         */
        override fun onDurationSelected(fragment: DurationPickerDialog, days: Int, hours: Int, minutes: Int) =
            stats.onDurationSelected(fragment, days, hours, minutes)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * duration is in minutes, as "1:30 h" shows for 90. The ascent of 300.4 is shown rounded to
     * "300".
     */
    private val summary = TourPathSummary(duration = 90.0, ascent = 300.4, descent = 280.0, minAltitude = 500.0, maxAltitude = 800.0)

    private fun editor(): TourEditor = TourEditor().also {
        activity.showModule(it)
        activity.supportFragmentManager.executePendingTransactions()
        // setData is called only after the transaction has run, because stats is set in
        // onCreateView.
        it.stats.setData(summary, null, null)
    }

    private fun TourEditor.field(id: Int) = stats.findViewById<EditText>(id)

    @Test
    fun buttonTakesItsLookFromItsAttributes() {
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.cibText, "Go")
            .addAttribute(R.attr.cibStrokeWidth, "2px")
            .addAttribute(R.attr.cibBackgroundColor, "#FF0000")
            .addAttribute(R.attr.cibIcon, "@drawable/ic_reset")
            .addAttribute(R.attr.cibCornerRadius, "8px")
            .build()
        val button = ButtonWithCenteredIcon(activity, attributes)
        assertEquals("Go", button.text)
        assertEquals(View.VISIBLE, button.iconView!!.visibility)
        val background = button.background as GradientDrawable
        // The corner radius is given in px, so it is not scaled by density and reads back as 8f.
        assertEquals(8f, background.cornerRadius)
        // 0xFFFF0000 is opaque red. toInt() turns that Long into the signed Int that colours use.
        assertEquals(0xFFFF0000.toInt(), background.color!!.defaultColor)
        var clicks = 0
        button.setOnClickListener { clicks++ }
        // A click on the icon alone must still reach the listener set on the button.
        button.iconView!!.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun tourStatsShowCalculatedValuesAndHandOnEdits() {
        val editor = editor()
        assertEquals("300", editor.field(R.id.ascent_input).text.toString())
        assertEquals("1:30 h", editor.stats.findViewById<TextView>(R.id.calculated_duration).text.toString())
        assertTrue(editor.stats.findViewById<RadioButton>(R.id.radio_button_calculated).isChecked)

        // The field is focused first, so the text change is made in the focused field, as a user
        // would make it.
        assertTrue(editor.field(R.id.ascent_input).requestFocus())
        editor.field(R.id.ascent_input).setText("350")
        val edited = editor.edits.last().metrics!!.elevation!!
        // Only the ascent changes, to 350. The other values come from the summary, rounded: 280,
        // 500 and 800.
        assertEquals(listOf(350, 280, 500, 800), listOf(edited.ascent, edited.descent, edited.minAltitude, edited.maxAltitude))
        // Reset puts the calculated 300 back, both in the emitted edit and in the field.
        editor.stats.findViewById<ImageButton>(R.id.reset_ascent).performClick()
        assertEquals(300, editor.edits.last().metrics!!.elevation!!.ascent)
        assertEquals("300", editor.field(R.id.ascent_input).text.toString())

        editor.stats.findViewById<TextView>(R.id.duration_input).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = editor.childFragmentManager.findFragmentByTag("duration") as DurationPickerDialog
        // The summary's 90 minutes open the picker as 1 hour and 30 minutes.
        assertEquals(1 to 30, picker.hours.value to picker.minutes.value)
        picker.hours.value = 2
        picker.minutes.value = 15
        (picker.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // 2 hours and 15 minutes give 2 × 60 + 15 = 135 minutes. The display radio is then
        // checked, and the field reads "2:15" without the "h".
        assertEquals(135.0, editor.edits.last().metrics!!.duration!!.minimal, 0.0)
        assertTrue(editor.stats.findViewById<RadioButton>(R.id.radio_button_display).isChecked)
        assertEquals("2:15", editor.stats.findViewById<TextView>(R.id.duration_input).text.toString())
    }

    @Test
    fun tourStatsConvertElevationsToFeet() {
        // The unit system must be stored before the editor is created, so the stats view shows
        // feet from the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.preference_key_app_general_distance_unit_system), "imperial").commit()
        val editor = editor()
        // The rounded ascent of 300 m is 300 × 3.28084 ≈ 984.25 ft, shown as "984" with the unit
        // "ft".
        assertEquals("984" to "ft", editor.field(R.id.ascent_input).text.toString() to editor.stats.findViewById<TextView>(R.id.ascent_unit).text.toString())
        editor.field(R.id.descent_input).setText("1000")
        // 1000 ft typed in is 1000 × 0.3048 = 304.8 m, and the edit stores 305.
        assertEquals(305, editor.edits.last().metrics!!.elevation!!.descent)
    }

    @Test
    fun searchAreaChipFollowsTheAreaItsMenuAndItsFallback() {
        // A generated id lets the hierarchy state be saved and restored into a second view that
        // has the same id.
        val search = ExtendedSearchView(activity, null).apply { id = View.generateViewId() }
        activity.setContentView(search)
        val changes = mutableListOf<Pair<SearchArea?, SearchArea?>>()
        search.addSearchAreaListener { old, new -> changes += old to new }
        // The chip is the only child other than the search view's first child.
        fun chip() = (0 until search.childCount).map(search::getChildAt).filter { it !== search.getChildAt(0) }.single() as ViewGroup
        fun chipText() = (chip().getChildAt(0) as TextView).text.toString()
        assertEquals("Map area", chipText())

        chip().performClick()
        // The popup's checked item reflects the current area, which is the map area at first.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(menu.menu.findItem(R.id.item_map_area).isChecked)
        // The menu's click listener is called directly with the worldwide item, as if the user had
        // picked it.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.item_worldwide))
        assertEquals("Worldwide", chipText())

        search.searchAreaChip = SearchArea.NamedArea("r1", "Feldberg")
        assertEquals("Feldberg", chipText())
        // Clicking the chip while it shows a named area switches straight to WorldwideArea.
        chip().performClick()
        assertSame(SearchArea.WorldwideArea, search.searchAreaChip)

        search.searchAreaChip = SearchArea.NamedArea("r1", "Feldberg")
        val state = SparseArray<android.os.Parcelable>().also(search::saveHierarchyState)
        // The restoring view must carry the same id, or restoreHierarchyState finds no state for
        // it.
        val restored = ExtendedSearchView(activity, null).apply { id = search.id; restoreHierarchyState(state) }
        assertEquals("Feldberg", (restored.searchAreaChip as SearchArea.NamedArea).name)
        // The expected result: with a named area in place, applying MapArea as the fallback leaves
        // WorldwideArea.
        restored.applyFallbackSearchArea(SearchArea.MapArea)
        assertSame(SearchArea.WorldwideArea, restored.searchAreaChip)
        // The first recorded change went from the initial MapArea to WorldwideArea through the
        // menu. The old value is compared by class only.
        assertEquals(SearchArea.WorldwideArea to SearchArea.MapArea.javaClass, changes.first().second to changes.first().first!!.javaClass)
    }

    /**
     * A null status puts null, which SharedPreferences.Editor treats as removing the key. The
     * interval is fixed at 60000 ms.
     */
    private fun beacon(status: String?, lastSentSecondsAgo: Long = 0, audioGuide: Boolean = false) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(BuddyBeaconStatus.KEY_STATUS, status)
            .putString(BuddyBeaconStatus.KEY_INTERVAL, "60000")
            .putLong(BuddyBeaconStatus.KEY_LAST_SENT, System.currentTimeMillis() - lastSentSecondsAgo * 1000)
            .putBoolean("audioguide_status_active", audioGuide)
            .commit()
    }

    private fun banner(alwaysVisible: Boolean = false): Pair<MapStatusBannerView, MutableList<Boolean>> {
        // The attribute takes the boolean as the text "true" or "false".
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.alwaysVisible, alwaysVisible.toString()).build()
        val visible = mutableListOf<Boolean>()
        val banner = MapStatusBannerView(activity, attributes).apply {
            listener = object : MapStatusBannerView.Listener {
                override fun onVisibilityChanged(show: Boolean) { visible += show }
                override fun onStatusClicked(currentFeatureStatusType: MapStatusBannerView.FeatureStatusType?) {}
            }
        }
        activity.setContentView(banner)
        // Idling lets the banner's first refresh run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        return banner to visible
    }

    /**
     * The banner's background is expected to be a ColorDrawable.
     */
    private fun MapStatusBannerView.colour() = (background as ColorDrawable).color
    private fun colour(id: Int) = app.getColor(id)
    private fun MapStatusBannerView.text() = (getChildAt(0) as TextView).text.toString()

    @Test
    fun bannerShowsTheBeaconsStateInColourAndText() {
        beacon("sending", lastSentSecondsAgo = 30)
        val (banner, visible) = banner()
        assertEquals(colour(R.color.buddy_beacon_current), banner.colour())
        assertTrue(banner.text(), banner.text().startsWith("Buddy beacon: position sent"))

        for ((secondsAgo, state) in listOf(90L to R.color.buddy_beacon_late, 180L to R.color.buddy_beacon_missing)) {
            beacon("sending", secondsAgo) // at the edge of the state before; a second later the refresh shows it older
            // The real one-second sleep carries the stored send time past the state's edge.
            // idleFor then lets the pending refresh redraw the colour.
            Thread.sleep(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            assertEquals(colour(state), banner.colour())
        }
        // Once the status is cleared, the latest visibility report must be false.
        beacon(null)
        assertFalse(visible.last())

        beacon("paused")
        // A new banner built while the beacon is paused shows the unknown colour and the text for
        // no position sent.
        val (paused, _) = banner()
        assertEquals(colour(R.color.buddy_beacon_unknown) to "Buddy beacon: no position sent yet", paused.colour() to paused.text())
    }

    @Test
    fun bannerRefreshesFasterWhileAnAudioGuidePlays() {
        beacon("sending", lastSentSecondsAgo = 10, audioGuide = true)
        val (banner, _) = banner(alwaysVisible = true)
        val looper = shadowOf(Looper.getMainLooper())
        banner.refresh()
        // nextScheduledTaskTime is an uptime, so subtracting the current uptime gives the
        // remaining delay: 30 s after this refresh and 20 s after the next one.
        assertEquals(Duration.ofSeconds(30), looper.nextScheduledTaskTime.minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())))
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(Duration.ofSeconds(20), looper.nextScheduledTaskTime.minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())))
    }
}
