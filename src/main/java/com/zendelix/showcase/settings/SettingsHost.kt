/*
 * Hosts one preference screen in a child FrameLayout and handles the dialogs its screens show. On
 * first creation it takes the screen key from a string argument, else from a string resource id
 * argument, else uses the root key. It commits SettingsFragment for the root and general screens
 * and PreferenceFragment for all others. Nested screens open as new SettingsHost modules, and
 * dialog results are dispatched by the dialog's tag.
 */
package com.zendelix.showcase.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.FileShareHelper
import com.zendelix.showcase.community.account.LogoutFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import de.alpstein.alpregio.Schwarzwald.R
import java.io.File

/**
 * The settings module: one preference screen, the root one or the nested screen of its
 * [ARG_SCREEN_KEY] argument, and the results of the dialogs that the screen shows. SettingsFragment
 * shows the root and the general screen, whose entries only it handles; PreferenceFragment shows
 * the other nested screens.
 */
class SettingsHost : ModuleFragment(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.OnResultListener {

    /**
     * Looked up on every access, so it is null until onViewCreated commits a screen.
     */
    private val screen: Fragment? get() = childFragmentManager.findFragmentById(R.id.settings_container)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.settings_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After a restore the child fragment manager brings the screen back itself; committing
        // again would replace it with a fresh one.
        if (savedInstanceState != null) return
        // Lookup order is the string key, then the resource id, then the root key. An id of 0,
        // which an absent int argument also reads as, means none. E.g. newInstance(null) has
        // neither a string nor an id, so the root screen opens.
        val key = arguments?.getString(ARG_SCREEN_KEY)
            ?: getString(arguments?.getInt(ARG_SCREEN_KEY_ID)?.takeIf { it != 0 } ?: R.string.preference_key_root_screen)
        val settingsScreens = setOf(getString(R.string.preference_key_root_screen), getString(R.string.preference_key_app_general_screen))
        // Only the root and general screens go to SettingsFragment, since only it handles their
        // entries.
        val screen = if (key in settingsScreens) SettingsFragment() else PreferenceFragment()
        // ARG_PREFERENCE_ROOT makes the preference fragment show only the nested screen with that
        // key instead of the whole hierarchy.
        screen.arguments = Bundle().apply { putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, key) }
        // commitNow makes the screen findable at once, which the title lookup in onResume relies
        // on.
        childFragmentManager.beginTransaction().replace(R.id.settings_container, screen).commitNow()
    }

    override fun onResume() {
        super.onResume()
        // The title comes from the title argument, else from the shown screen's title, else from
        // the general settings string.
        showTitle(arguments?.getString(ARG_TITLE) ?: (screen as? PreferenceFragmentCompat)?.preferenceScreen?.title
            ?: getString(R.string.settings))
    }

    /**
     * A nested screen opens as a settings module of its own; one with a click handler opens
     * through that handler.
     */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        // Returns true in both cases, so the preference fragment never navigates in place; a
        // screen with its own click listener is left to that listener.
        if (pref.onPreferenceClickListener == null) getCallbacks()?.openFragment(newInstance(pref.key), null)
        return true
    }

    override fun onResult(fragment: AlertDialogFragment, which: Int) {
        // Only the positive button acts, except in the copy dialogs below, where any other button
        // copies.
        val positive = which == DialogInterface.BUTTON_POSITIVE
        when (fragment.tag) {
            "logout_dialog" -> if (positive) {
                (screen as? SettingsFragment)?.setLoading(true)
                (screen as? PreferenceFragment)?.setLoading(true)
                // Shows the loading state on whichever fragment type is current, then adds
                // LogoutFragment by tag to that screen's own child manager.
                screen?.childFragmentManager?.beginTransaction()?.add(LogoutFragment.newInstance(), "logout_fragment")?.commit()
            }
            "delete_profile" -> if (positive) {
                // The outcome goes out as a fragment result on the parent manager; a null or false
                // answer is reported as not deleted.
                OAX(requireContext()).community().user().deleteProfile().async { deleted ->
                    parentFragmentManager.setFragmentResult(
                        "profile_deletion_module_fragment_profile_deleted", bundleOf("profile_deleted" to (deleted == true))
                    )
                }
            }
            "gps_recording_entries" -> if (positive) {
                val tracks = File(requireContext().getExternalFilesDir(null), "tracks")
                // Keeps the items whose checked flag is set, e.g. items [a, b, c] with checks
                // [true, false, true] share a and c from the tracks folder.
                val chosen = fragment.items.filterIndexed { index, _ -> fragment.checkedItems[index] }.map { File(tracks, it) }
                // Nothing chosen means no chooser; a null intent from the helper also opens
                // nothing.
                if (chosen.isNotEmpty()) {
                    FileShareHelper.createChooserIntent(requireContext(), chosen, getString(R.string.share))?.let(::startActivity)
                }
            }
            "reset_sync" -> if (positive) RepositoryManager.instance(requireContext()).reset()
            "device_statistics", "version_info_dialog_fragment" -> if (!positive) {
                // For the device statistics and version dialogs, any non-positive button copies
                // the dialog's message to the clipboard, labelled with its tag.
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(fragment.tag, fragment.message))
            }
        }
    }

    companion object {
        /**
         * These keys are public so callers can build the arguments themselves; ARG_SCREEN_KEY_ID
         * is private and set only by the resource-id newInstance.
         */
        const val ARG_SCREEN_KEY = "screen_key"
        const val ARG_TITLE = "title"
        private const val ARG_SCREEN_KEY_ID = "screen_key_id"

        /** The settings module showing the screen of [screenKey], null for the root screen. */
        @JvmStatic
        fun newInstance(screenKey: String?) = SettingsHost().apply { arguments = bundleOf(ARG_SCREEN_KEY to screenKey) }

        /** The settings module showing the nested screen whose key is the string [screenKeyId]. */
        @JvmStatic
        fun newInstance(@StringRes screenKeyId: Int) = SettingsHost().apply { arguments = bundleOf(ARG_SCREEN_KEY_ID to screenKeyId) }
    }
}
