/*
 * Checks under Robolectric, against a local ApiBackend, what each settings screen shows and does
 * for a guest, a signed-in member and developer mode. Every open builds a new MainActivity from a
 * preference screen intent. The helpers reach the module host fragment, the
 * PreferenceFragmentCompat in its settings container, preferences by key resource and dialogs by
 * tag in the host's child fragment manager. Much of the work ends in posted or background tasks,
 * so tests wait with idleUntil before reading preferences, toasts, the clipboard, started intents
 * or files.
 */
package com.zendelix.showcase.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.zendelix.await
import com.zendelix.backend.ApiBackend
import com.zendelix.forgetLibrarySingletons
import com.zendelix.idleUntil
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.DeviceStatistic
import com.zendelix.sdk.logging.FileLogger
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.showcase.AppIntents
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.mypage.MyPageFragment
import com.zendelix.showcase.framework.Log
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.livedata.UserLiveData
import com.zendelix.showcase.modules.ConnectedAccountsScreen
import com.zendelix.showcase.modules.OfflineStorageScreen
import com.zendelix.showcase.offline.PackDatabaseService
import com.mapbox.mapboxsdk.storage.FileSource
import android.os.Looper
import org.robolectric.shadows.ShadowLog
import de.alpstein.alpregio.Schwarzwald.R
import de.psdev.licensesdialog.LicensesDialogFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Singletons are forgotten before the backend connects, and each test instance makes and later
     * closes its own backend.
     */
    private val app = RuntimeEnvironment.getApplication().also { forgetLibrarySingletons() }
    private val backend = ApiBackend().apply { connect(app) }
    /**
     * This user handle is taken once and used both to sign in and to check the active session.
     */
    private val user = OAX(app).community().user()

    @After
    fun stop() = backend.close()



    /** The settings, from their intent, on the screen of [key]. */
    private fun open(key: Int) = Robolectric.buildActivity(MainActivity::class.java,
        AppIntents.preferenceScreenIntent(app, app.getString(key), "Settings")).setup().get()

    /**
     * The module shown in the activity's container, where !! fails if none is shown.
     */
    private val MainActivity.host get() = supportFragmentManager.findFragmentById(R.id.module_container)!!
    /**
     * The preference screen lives in the host's child fragment manager, so the cast fails while
     * the host shows some other module.
     */
    private val MainActivity.screen get() = host.childFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
    /**
     * The key is a string resource resolved through the activity, and !! fails if the current
     * screen has no such preference, visible or not.
     */
    private fun <T : Preference> MainActivity.pref(key: Int): T = screen.findPreference(getString(key))!!
    private fun MainActivity.dialog(tag: String): AlertDialogFragment {
        // Dialogs are shown after posted work, so this waits until the tag exists in the host's
        // child manager.
        idleUntil { host.childFragmentManager.findFragmentByTag(tag) != null }
        return host.childFragmentManager.findFragmentByTag(tag) as AlertDialogFragment
    }

    private fun AlertDialogFragment.press(which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Signs in as the log-in screen does, which reloads the user. */
    private fun signIn() {
        assertTrue(user.login("Anna", "secret").await()!!.isSuccess)
        // After a successful login the user in UserLiveData is reloaded, and the member entries
        // and summaries follow from that.
        UserLiveData.factory.getInstance(app).reload()
    }

    private fun developerMode() {
        // Marks the app debuggable, and the tests do this before opening the developer screen.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    private fun visibleAccountEntries(activity: MainActivity): List<String> {
        val category = activity.pref<PreferenceCategory>(R.string.preference_key_account_category)
        // Titles of the visible entries only, in category order, so hidden member entries do not
        // show up for a guest.
        return (0 until category.preferenceCount).map(category::getPreference).filter { it.isVisible }.map { it.title.toString() }
    }

    /**
     * The text of the first clip. It throws when nothing has been copied yet, which the session
     * dump test relies on while waiting.
     */
    private val clipboard get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun guestSignsInFromTheAccountSectionAndAMemberSignsOut() {
        val guest = open(R.string.preference_key_root_screen)
        assertEquals(listOf("Sign in"), visibleAccountEntries(guest))
        guest.findViewById<Button>(R.id.preference_button).performClick()
        guest.supportFragmentManager.executePendingTransactions()
        assertTrue(guest.host is MyPageFragment)

        signIn()
        val member = open(R.string.preference_key_root_screen)
        // The member entries appear only once the user has loaded, after the activity is set up.
        idleUntil { visibleAccountEntries(member).contains("Sign out") }
        assertEquals(listOf("Sign out", "My account", "Membership", "Notifications", "Privacy", "Buddy beacon", "Connected accounts"),
            visibleAccountEntries(member))
        member.findViewById<Button>(R.id.preference_button).performClick()
        member.dialog("logout_dialog").press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { visibleAccountEntries(member) == listOf("Sign in") }
        assertTrue(member.screen.listView.isShown)
        assertNull(user.activeSession)
    }

    @Test
    fun generalScreenShowsUnitsAndKeepsTheLanguageFilterInTheAccount() {
        val guest = open(R.string.preference_key_app_general_screen)
        assertFalse(guest.pref<Preference>(R.string.preference_key_app_general_language_filter_category).isVisible)

        signIn()
        val activity = open(R.string.preference_key_app_general_screen)
        val filter = activity.pref<ListPreference>(R.string.preference_key_app_general_language_filter)
        idleUntil { filter.value == "ALL" }
        assertEquals("Metric", activity.pref<Preference>(R.string.preference_key_app_general_distance_unit_system).summary)
        assertEquals("Celsius", activity.pref<Preference>(R.string.preference_key_app_general_temperature_unit_system).summary)
        assertFalse(filter.callChangeListener("KLINGON"))
        assertTrue(filter.callChangeListener("MY_LANGUAGE"))
        idleUntil { user.profile().await()!!.accountSettings.translationPreference == TranslationPreference.MY_LANGUAGE }

        // Resetting dialogs only toasts, and confirming the resync dialog empties the stored
        // repository_tracks.
        activity.pref<Preference>(R.string.preference_key_app_general_reset_dialogs).performClick()
        assertEquals(app.getString(R.string.settings_dialogs_toast), ShadowToast.getTextOfLatestToast())
        app.getSharedPreferences("repository_tracks", 0).edit().putString("t1", "{}").commit()
        activity.pref<Preference>(R.string.preference_key_app_general_resync).performClick()
        activity.dialog("reset_sync").press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.getSharedPreferences("repository_tracks", 0).all.isEmpty())
    }

    @Test
    fun apiServerChangeWaitsForTheLoginCheckAndSignsOut() {
        developerMode()
        signIn()
        val activity = open(R.string.preference_key_app_developer_mode_screen)
        val server = activity.pref<ListPreference>(R.string.preference_key_app_developer_api_server)
        val hostname = activity.pref<EditTextPreference>(R.string.preference_key_app_developer_api_server_other_hostname)
        assertEquals("Other", server.summary)
        assertEquals(backend.url, hostname.summary)

        assertFalse(server.callChangeListener("Approval"))
        idleUntil { server.value == "Approval" }
        assertEquals(OA.sharedConfiguration!!.apiServer.let { "Approval" to "api-approval.zendelix.com" }, server.summary to hostname.summary)
        assertFalse(hostname.isEnabled)
        assertEquals("Api-Server changed: You should force-restart the application", ShadowToast.getTextOfLatestToast())
        idleUntil { activity.screen.listView.isShown }
        assertNull(user.activeSession)
    }

    @Test
    fun chuckCommandsDumpTheSessionOrCrash() {
        developerMode()
        signIn()
        val activity = open(R.string.preference_key_app_developer_mode_screen)
        val chuck = activity.pref<EditTextPreference>(R.string.preference_key_app_developer_help_me_chuck)

        // The dump command returns false, so the text is never kept as the preference value. Its
        // token and username lines reach the clipboard and a toast, while the crash command throws
        // out of the listener.
        assertFalse(chuck.callChangeListener("#Chuck#DumpSession"))
        idleUntil { runCatching { clipboard }.isSuccess }
        assertTrue(clipboard, clipboard.startsWith("token=") && clipboard.contains("\nusername=Anna\n"))
        assertEquals("Chuck Norris knows what happened", ShadowToast.getTextOfLatestToast())
        assertThrows(RuntimeException::class.java) { chuck.callChangeListener("#Chuck#Crash") }
    }

    @Test
    fun theLogIsWrittenFromItsPrioritySharedOneOrManyAndDeleted() {
        developerMode()
        val activity = open(R.string.preference_key_app_developer_mode_screen)
        activity.pref<Preference>(R.string.preference_key_app_developer_write_log).performClick()
        activity.pref<ListPreference>(R.string.preference_key_app_developer_log_priority).value = "Warn"
        Log.d("Test", "dropped")
        Log.e("Test", "kept")
        val send = activity.pref<Preference>(R.string.preference_key_app_developer_send_log)
        send.performClick()
        // Sending starts a chooser, whose EXTRA_INTENT holds the actual share intent.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", shared.type)
        assertEquals("Test: kept\n", app.contentResolver.openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.reader().readText())

        val folder = FileLogger.getLogFolder(app)!!
        listOf("a.txt", "c.bin").forEach { File(folder, it).writeText("log") }
        send.performClick()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        RepositoryManager.instance(app).set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, true)
        // With sync logging on but no sync run yet, the debug entry only shows a toast.
        open(R.string.preference_key_app_general_screen).pref<Preference>(R.string.preference_key_app_general_show_sync_debug).performClick()
        assertEquals("There is no sync log available yet. Please start syncing...", ShadowToast.getTextOfLatestToast())

        activity.pref<Preference>(R.string.preference_key_app_developer_delete_log).performClick()
        assertEquals(listOf("c.bin"), folder.list()!!.toList())
        assertTrue(FileLogger.getLogFolder(app) != null)
    }

    @Test
    fun dialogsCopyTheDeviceStatisticsAndTheVersion() {
        developerMode()
        val developer = open(R.string.preference_key_app_developer_mode_screen)
        developer.pref<Preference>(R.string.preference_key_app_developer_show_device_statistics).performClick()
        developer.supportFragmentManager.executePendingTransactions()
        val statistics = developer.dialog("device_statistics")
        // The message has one line per device statistic, and the negative button copies it.
        assertEquals(DeviceStatistic.getAllStatistics(app).size, statistics.message!!.lines().size)
        statistics.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(statistics.message, clipboard)

        val root = open(R.string.preference_key_root_screen)
        val version = root.pref<Preference>(R.string.preference_key_info_version)
        // The version summary is the version name followed by the version code in brackets.
        assertEquals(DeviceStatistic.getAllStatistics(app).let { "${it[DeviceStatistic.APP_BUILD_VERSION_NAME]} (${it[DeviceStatistic.APP_BUILD_VERSION_CODE]})" },
            version.summary)
        version.performClick()
        root.supportFragmentManager.executePendingTransactions()
        root.dialog("version_info_dialog_fragment").press(DialogInterface.BUTTON_NEGATIVE)
        // The copied text starts with the app name, the version summary and the package name.
        assertTrue(clipboard.startsWith("Schwarzwald ${version.summary}\nPackage name: de.alpstein.alpregio.Schwarzwald"))
    }

    @Test
    fun storageScreenPacksTheMapDatabaseWithProgressAndListsOfflineContent() {
        val activity = open(R.string.preference_key_app_storage_screen)
        val screen = activity.screen as PreferenceFragment
        val cache = File(app.filesDir, "ambient-cache").apply { mkdirs() }
        activity.pref<Preference>(R.string.preference_key_app_storage_clear_map_cache).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(PackDatabaseService::class.java.name, started.component!!.className)

        // The service runs as the system runs it: created, then started, its broadcasts one by one.
        val service = Robolectric.buildService(PackDatabaseService::class.java, started).create().get()
        service.onStartCommand(started, 0, 1)
        assertTrue(PackDatabaseService.isServiceRunning())
        // One task at a time, so the snackbar can be seen while the service still runs.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(screen.snackbar!!.isShownOrQueued)
        // Once the service stops itself, the snackbar is gone, ambient-cache is deleted and a
        // toast reports the clearing.
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertNull(screen.snackbar)
        assertFalse(cache.exists())
        assertEquals(app.getString(R.string.cache_setting_cleared), ShadowToast.getTextOfLatestToast())

        // An entry in offline_map is shown by its title on the offline storage module.
        app.getSharedPreferences("offline_map", 0).edit().putString("p1", "Feldberg").commit()
        activity.pref<Preference>(R.string.preference_key_app_storage_offline_maps).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.host is OfflineStorageScreen)
        assertTrue(activity.window.decorView.findViewsWithText("Feldberg"))
    }

    @Test
    fun packServiceReportsAMissingCacheFolder() {
        val folder = File(app.filesDir, "cache-card").apply { mkdirs() }
        var moved = false
        FileSource.getResourcesCachePath(app)
        FileSource.setResourcesCachePath(folder.path, object : FileSource.ResourcesCachePathChangeCallback {
            override fun onSuccess(path: String) { moved = true }
            override fun onError(message: String) {}
        })
        // The path change reports through its callback, so the test waits for success before
        // deleting the folder.
        idleUntil { moved }
        folder.delete()
        val activity = open(R.string.preference_key_app_storage_screen)

        val service = Robolectric.buildService(PackDatabaseService::class.java, Intent()).create().startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag(PackDatabaseService::class.java.name).single().msg.startsWith("Map internal error while clearing"))
        assertNull((activity.screen as PreferenceFragment).snackbar)
    }

    @Test
    fun deletedProfileSignsOutAndClosesTheAccountScreen() {
        signIn()
        val activity = open(R.string.preference_key_account_change_password)
        val summary = { activity.pref<Preference>(R.string.preference_key_account_sign_in_category).summary?.toString() }
        idleUntil { summary() != null }
        assertEquals("Welcome!\nAnna@users.invalid\n100000", summary())

        // The Delete profile view is searched for by its text across the whole window, and single
        // fails if it is missing or repeated.
        activity.window.decorView.let { root -> ArrayList<android.view.View>().also { root.findViewsWithText(it, "Delete profile", android.view.View.FIND_VIEWS_WITH_TEXT) } }
            .single().performClick()
        activity.dialog("delete_profile").press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { user.activeSession == null && activity.isFinishing }
        assertTrue(user.login("Anna", "another").await()!!.isSuccess)
    }

    @Test
    fun gpsRecordingsAreListedAndTheChosenShared() {
        developerMode()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_app_tracking_gps_debugging_enabled), true).commit()
        val activity = open(R.string.preference_key_app_developer_mode_screen)
        val recordings = activity.pref<Preference>(R.string.preference_key_app_tracking_recorded_gps_csv)
        recordings.performClick()
        assertEquals("No track csv files found.", ShadowToast.getTextOfLatestToast())

        val tracks = File(app.getExternalFilesDir(null), "tracks").apply { mkdirs() }
        listOf("a.csv", "b.csv", "c.txt").forEach { File(tracks, it).writeText("lat,lon") }
        recordings.performClick()
        val dialog = activity.dialog("gps_recording_entries")
        assertEquals(listOf("a.csv", "b.csv"), dialog.items.sorted())
        val list = (dialog.dialog as AlertDialog).listView
        val index = dialog.items.indexOf("b.csv")
        // performItemClick needs a row view, so the adapter builds one for the chosen index.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(1, shared.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun eachPageOpens() {
        signIn()
        val activity = open(R.string.preference_key_root_screen)
        idleUntil { visibleAccountEntries(activity).contains("Sign out") }
        for ((key, screen) in listOf(R.string.preference_key_account_notifications to R.string.preference_key_account_notifications,
            R.string.preference_key_app_privacy_screen to R.string.preference_key_app_privacy_screen,
            R.string.preference_key_app_buddybeacon_screen to R.string.preference_key_app_buddybeacon_screen,
            R.string.preference_key_account_membership_screen to R.string.preference_key_account_membership_screen,
            R.string.preference_key_app_general_screen to R.string.preference_key_app_general_screen)) {
            open(R.string.preference_key_root_screen).let { root ->
                idleUntil { visibleAccountEntries(root).contains("Sign out") }
                root.pref<Preference>(key).performClick()
                root.supportFragmentManager.executePendingTransactions()
                assertEquals(root.getString(screen), root.screen.preferenceScreen.key)
                // After the subscreen opens, the activity's fragments and back stack entries must
                // add up to two.
                assertEquals(2, root.supportFragmentManager.fragments.size + root.supportFragmentManager.backStackEntryCount)
            }
        }
        activity.pref<Preference>(R.string.preference_key_account_connected_accounts).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.host is ConnectedAccountsScreen)
        // The connected accounts module fills in its content later, so the test waits for its
        // text.
        idleUntil { activity.window.decorView.findViewsWithText("Club account") }

        val root = open(R.string.preference_key_root_screen)
        root.pref<Preference>(R.string.preference_key_info_licenses).performClick()
        root.screen.childFragmentManager.executePendingTransactions()
        // The licenses dialog is a child of the preference screen, tagged with the preference key.
        assertTrue(root.screen.childFragmentManager.findFragmentByTag(root.getString(R.string.preference_key_info_licenses)) is LicensesDialogFragment)
        root.pref<Preference>(R.string.preference_key_app_permissions).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}

/**
 * True when any view under this one shows text, which is what idleUntil and assertTrue take here.
 */
private fun android.view.View.findViewsWithText(text: String) =
    ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
