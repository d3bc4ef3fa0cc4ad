/*
 * Builds the app's settings screen from the preferences XML and wires each entry to a handler that
 * writes values into the SDK, the repository manager or the map file source, or opens a sub-screen
 * or dialog through the parent host fragment. The call order matters: onCreate obtains the view
 * model, onCreatePreferences binds every entry, onCreateView wraps the list in an overlay with a
 * loading indicator, and onActivityCreated starts observing the user. The account entries stay
 * hidden until the user LiveData, observed through a view-scoped lifecycle owner, delivers a value
 * and updateAccountPreferences shows the signed-in or signed-out set. Developer-mode entries
 * switch API and navigation servers, which may start a logout child fragment whose completion
 * reloads the user. onDestroy removes sync log files when sync log writing is switched off.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.DebugCrash;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.FileShareHelper;
import com.zendelix.showcase.FirebaseTokenProvider;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.PushTokenProvider;
import com.zendelix.showcase.architecture.viewmodel.SettingsViewModel;
import com.zendelix.showcase.community.account.LogoutFragment;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayerReset;
import com.zendelix.showcase.content.imagegallery.ImageGalleryFiles;
import com.zendelix.showcase.tips.ShownTipsStore;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import de.psdev.licensesdialog.LicensesDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.util.FragmentStateChecker;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.membership.MembershipUtils;
import com.zendelix.showcase.modules.BuddyBeaconScreen;
import com.zendelix.showcase.modules.ConnectedAccountsScreen;
import com.zendelix.showcase.modules.NotificationsScreen;
import com.zendelix.showcase.modules.OfflineStorageScreen;
import com.zendelix.showcase.modules.PrivacyScreen;
import com.zendelix.showcase.offline.OfflineContent;
import com.zendelix.utils.TextFormatter;

import de.alpstein.alpregio.Schwarzwald.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Preference screen that also observes the current user, to refresh the account section, and
 * receives the result of the logout child fragment it may start.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Observer<User>, LogoutFragment.OnLogoutListener {

    /**
     * Obtained in onCreate; supplies the user LiveData, stores the translation preference and
     * reloads the user after logout.
     */
    private SettingsViewModel viewModel;

    /**
     * The list view created by the preference framework, kept so setLoading can hide it while the
     * overlay shows the busy state.
     */
    @Nullable
    private View rootView;
    /**
     * Centered busy/idle indicator layered over rootView; both stay null until onCreateView runs,
     * so setLoading does nothing before then.
     */
    @Nullable
    private LoadingStateView loadingView;

    /**
     * Lifecycle used for observing the user; it is driven by this fragment's view callbacks and
     * replaced in onDestroyView, so each view gets a fresh lifecycle.
     */
    private ViewLifecycleOwner lifecycleOwner = new ViewLifecycleOwner();

    /**
     * Called with each user the view model publishes; null stands for "no signed-in user" in
     * updateAccountPreferences.
     */
    @Override
    public void onChanged(User user) {
        updateAccountPreferences(user);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model survives configuration changes while the
        // fragment instance is retained.
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
    }

    /**
     * Runs once per preference hierarchy, for the root screen or a nested one selected by rootKey;
     * each lookup below is null-checked because a nested screen lacks most of these keys.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        //
        // Account
        //

        final PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        // All account children start hidden; updateAccountPreferences later reveals either the
        // sign-in entry alone or every other entry, once the user is known.
        if (accountCategory != null) {
            for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                accountCategory.getPreference(i).setVisible(false);
            }
            //Community enabled switch
            if (!getResources().getBoolean(R.bool.community__enabled)) {
                // With community disabled the whole account category and the app category are
                // hidden, not just their children.
                accountCategory.setVisible(false);
                PreferenceCategory appCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category));
                appCategory.setVisible(false);
            }

            //BuddyBeacon enabled switch
            if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                // Removing, rather than hiding, means updateAccountPreferences finds no buddy
                // beacon entry and skips its click listener.
                final Preference preference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_buddybeacon_screen));
                accountCategory.removePreference(preference);
            }
        }

        //
        // App
        //

        // Distance units

        Preference distanceUnitsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_distance_unit_system));
        // bindSummary writes the stored value's list label as summary now and again on every later
        // change.
        if (distanceUnitsPref != null) {
            bindSummary(distanceUnitsPref);
        }

        // Temperature unit

        Preference temperatureUnitsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_temperature_unit_system));
        if (temperatureUnitsPref != null) {
            bindSummary(temperatureUnitsPref);
        }

        // Language filter

        Preference langFilterPref = findPreference(getString(R.string.preference_key_app_general_language_filter));
        if (langFilterPref != null) {
            // The listener can reject the choice by returning false, which keeps the old value
            // shown and stored.
            langFilterPref.setOnPreferenceChangeListener((pref, newValue) -> onLanguageFilterChanged(pref, newValue));
        }

        // Save images to storage

        SwitchPreference saveImagesPref = (SwitchPreference) getPreferenceManager()
                .findPreference(getString(R.string.preference_key_app_general_save_images_to_storage));
        if (saveImagesPref != null) {
            // The hint below the switch names the storage folder, which depends on the switch
            // state, so it is refreshed after each change.
            saveImagesPref.setOnPreferenceChangeListener((pref, newValue) -> onSaveImagesChanged(pref, newValue));
        }
        // Sets the hint once for the stored state before any user change.
        updateSaveImagesHint();

        // Mobile data images sync

        final SwitchPreference mobileDataPref = (SwitchPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (mobileDataPref != null) {
            // Keeps the repository manager's image-sync setting in step with the switch.
            mobileDataPref.setOnPreferenceChangeListener((pref, newValue) -> onMobileDataSyncChanged(pref, newValue));
        }

        // Reset dialogs/hide animation

        Preference resetDialogsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (resetDialogsPref != null) {
            // Clearing the stores of shown dialogs, hints and tips lets those one-time messages
            // appear again.
            resetDialogsPref.setOnPreferenceClickListener(pref -> onResetDialogsClicked(pref));
        }

        // Resync

        final Preference resyncPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (resyncPref != null) {
            // Only asks for confirmation; the dialog is tagged "reset_sync" for the host that
            // shows it.
            resyncPref.setOnPreferenceClickListener(pref -> onResyncClicked(pref));
        }

        //
        // App >> Storage
        //

        // Clear map cache
        final Preference clearMapCachePref = findPreference(getString(R.string.preference_key_app_storage_clear_map_cache));
        if (clearMapCachePref != null) {
            // The preference is passed in twice so the callback can re-enable the same entry it
            // disabled.
            clearMapCachePref.setOnPreferenceClickListener(preference -> onClearMapCacheClicked(clearMapCachePref, preference));
        }

        // Activate sync debug
        final SwitchPreference activateSyncDebugPref = (SwitchPreference) findPreference(getString(R.string.preference_key_app_general_activate_sync_debug));

        // Show sync debug
        final Preference showSyncDebugPref = findPreference(getString(R.string.preference_key_app_general_show_sync_debug));
        if (activateSyncDebugPref != null) {
            // Hide the sync debug preferences
            if (!activateSyncDebugPref.isChecked() && showSyncDebugPref != null) {
                // Sync debugging is only offered once the switch has been checked; otherwise both
                // entries stay out of view, and the check needs both to exist.
                activateSyncDebugPref.setVisible(false);
                showSyncDebugPref.setVisible(false);
            }

            // Write sync debug log
            activateSyncDebugPref.setOnPreferenceChangeListener((pref, newValue) -> onWriteSyncLogChanged(pref, newValue));
        }
        if (showSyncDebugPref != null) {
            showSyncDebugPref.setOnPreferenceClickListener(preference -> onShareSyncLogClicked(preference));
        }

        // Offline content
        final Preference offlineContentPref = findPreference(getString(R.string.preference_key_app_storage_offline_content));
        if (offlineContentPref != null) {
            offlineContentPref.setOnPreferenceClickListener(preference -> onOfflineContentClicked(preference));
        }

        // Offline maps
        final Preference offlineMapsPref = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
        if (offlineMapsPref != null) {
            offlineMapsPref.setOnPreferenceClickListener(preference -> onOfflineMapsClicked(preference));
        }

        //
        // App >> Developer Mode
        //

        final Preference developerModeScreenPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        if (developerModeScreenPref != null) {
            final DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
            // Hidden when no developer settings exist, so the developer screen cannot be opened in
            // that case.
            developerModeScreenPref.setVisible(developerSettings != null && developerSettings.isDeveloperModeEnabled());
        }

        // Show device statistics
        final Preference deviceStatisticsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_show_device_statistics));
        if (deviceStatisticsPref != null) {
            // Shows a dialog listing all device statistics.
            deviceStatisticsPref.setOnPreferenceClickListener(preference -> onDeviceStatisticsClicked(preference));
        }

        // Log writing and priority
        final CheckBoxPreference writeLogPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));
        final ListPreference logPriorityPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_log_priority));
        final Preference sendLogPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_send_log));
        if (writeLogPref != null) {
            // The dependent entries start from the log writing state, which follows the checkbox.
            final boolean enabled = DeveloperSettings.isLogWritingEnabled();

            // Priority and sending only make sense while logs are written, so both follow the
            // current writing state.
            if (logPriorityPref != null) {
                logPriorityPref.setEnabled(enabled);
            }
            if (sendLogPref != null) {
                sendLogPref.setEnabled(enabled);
            }

            // The dependent entries are passed in so the static handler can toggle them on each
            // change.
            writeLogPref.setOnPreferenceChangeListener((pref, newValue) -> onLogWriteToggled(logPriorityPref, sendLogPref, pref, newValue));
        }
        if (logPriorityPref != null) {
            // Bound whether or not the write-log checkbox exists, so the priority label is always
            // shown when the entry is present.
            bindSummary(logPriorityPref);
        }
        if (sendLogPref != null) {
            // The delete entry is wired only when the send entry exists.
            sendLogPref.setOnPreferenceClickListener(preference -> onSendLogClicked(preference));

            final Preference deleteLogPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_delete_log));
            if (deleteLogPref != null) {
                deleteLogPref.setOnPreferenceClickListener(preference -> onDeleteLogClicked(preference));
            }
        }

        // Android switch for split-screen or single screen setting
        final boolean splitScreen = getResources().getBoolean(R.bool.use_split_screen);
        // Only the option that would change behaviour is offered: when the layout already uses
        // split screen, "force" is hidden; otherwise "suppress" is hidden.
        final CheckBoxPreference forceSplitScreenPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
        if (forceSplitScreenPref != null && splitScreen) {
            forceSplitScreenPref.setVisible(false);
        }
        final CheckBoxPreference suppressSplitScreenPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
        if (suppressSplitScreenPref != null && !splitScreen) {
            suppressSplitScreenPref.setVisible(false);
        }

        // Maps cache path
        ListPreference mapsCachePref = (ListPreference) findPreference(getString(R.string.preference_key_app_developer_offline_directory));
        if (mapsCachePref != null) {
            // Shows the path in use now; bindSummaryListener below replaces this with the label of
            // the stored choice, or with no summary if the stored value is not one of the entries.
            mapsCachePref.setSummary(FileSource.getResourcesCachePath(requireContext()));

            // Insertion order is kept so the list shows the internal directory first, then the
            // external ones in the order the system returns them.
            Map<String, File> directories = new LinkedHashMap<>();
            directories.put("Internal", requireContext().getFilesDir());
            File[] externalFilesDirs = requireContext().getExternalFilesDirs(null);
            // Example with two external directories: the keys become "Internal", "External" and
            // "External 2".
            if (externalFilesDirs != null && externalFilesDirs.length > 0) {
                for (File directory : externalFilesDirs) {
                    // Each external directory gets its own key ("External", then "External 2"), so
                    // every one of them is offered.
                    directories.put(directories.size() > 1 ? "External " + directories.size() : "External", directory);
                }
            }

            // Entries pair a readable label ("Internal: /path") with the bare absolute path as the
            // value; null directories are left out of both lists, so the two stay the same length.
            List<CharSequence> names = new ArrayList<>();
            List<CharSequence> dirs = new ArrayList<>();
            for (Map.Entry<String, File> entry : directories.entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    names.add(entry.getKey() + ": " + entry.getValue().getAbsolutePath());
                    dirs.add(entry.getValue().getAbsolutePath());
                }
            }

            // A ListPreference maps entries to values by index, so both arrays must line up.
            mapsCachePref.setEntries(names.toArray(new CharSequence[0]));
            mapsCachePref.setEntryValues(dirs.toArray(new CharSequence[0]));

            // The stored value is passed through onMapCachePathChanged immediately on binding, so
            // the cache path is set again each time this screen is built.
            bindSummaryListener(
                mapsCachePref,
                (pref, newValue) -> onMapCachePathChanged(mapsCachePref, pref, newValue));
        }

        // Api server
        final ListPreference apiServerPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));
        final EditTextPreference otherApiServerPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));
        // Both server entries are needed together: the list chooses the server and the text entry
        // holds a custom hostname.
        if (apiServerPreference != null && otherApiServerPreference != null) {
            bindSummary(otherApiServerPreference);
            bindApiServerPreference(apiServerPreference, otherApiServerPreference);
        }

        // Navigation server
        final ListPreference navigationServerPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server));
        final EditTextPreference otherNavigationServerPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server_other_hostname));
        if (navigationServerPreference != null && otherNavigationServerPreference != null) {
            // The summary listener installed here is replaced by the one set in
            // bindNavigationServerPreference, so it only supplies the first summary.
            bindSummary(navigationServerPreference);
            bindNavigationServerPreference(navigationServerPreference, otherNavigationServerPreference);
        }

        // Help me chuck
        final EditTextPreference chuckCommandsPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
        if (chuckCommandsPref != null) {
            // Typed text is read as a command and never stored.
            bindChuckCommandHandler(chuckCommandsPref);
        }

        // Push token
        final EditTextPreference pushTokenPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_push_token));
        // Token entries are only filled when the push token provider is enabled.
        if (pushTokenPreference != null && PushTokenProvider.isEnabled(requireContext())) {
            bindPushToken(pushTokenPreference);
        }

        // Firebase token
        final EditTextPreference firebaseTokenPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_firebase_ab_testing_token));
        if (firebaseTokenPref != null && PushTokenProvider.isEnabled(requireContext())) {
            // Shares the push-token gate with the entry above.
            bindFirebaseToken(firebaseTokenPref);
        }

        // Map renderer FPS
        final ListPreference mapRendererFpsPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
        if (mapRendererFpsPreference != null) {
            bindSummary(mapRendererFpsPreference);
        }

        // Map theme
        final ListPreference mapThemeListPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));
        if (mapThemeListPref != null) {
            bindSummary(mapThemeListPref);
        }

        //
        // App
        //

        // Permissions

        Preference permissionsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
        if (permissionsPref != null) {
            // Opens the system page for this app, where permissions can be managed.
            permissionsPref.setOnPreferenceClickListener(preference -> onPermissionsClicked(preference));
        }

        //
        // Info
        //

        // Version

        Preference versionPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
        if (versionPref != null) {
            // The short version is the summary; a click shows the full details.
            versionPref.setSummary(VersionInfo.getShortVersion());
            versionPref.setOnPreferenceClickListener(preference -> onVersionInfoClicked(preference));
        }

        // Licenses

        Preference licensesPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
        if (licensesPref != null) {
            // Opens a dialog built from the bundled notices resource.
            licensesPref.setOnPreferenceClickListener(preference -> onLicensesClicked(preference));
        }
    }

    // App

    private boolean onLanguageFilterChanged(Preference pref, Object newValue) {
        // Values are names of TranslationPreference constants; anything else is rejected.
        if (newValue instanceof String) {
            try {
                // Example: a value that matches no constant makes valueOf throw, and the method
                // falls through to return false.
                final TranslationPreference translationPreference = TranslationPreference.valueOf((String) newValue);
                viewModel.setTranslationPreference(translationPreference);
                return true;
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
        // Also reached for non-String values, so the old choice stays in place.
        return false;
    }

    /**
     * Returning true lets the switch store its new value; the hint update is posted to run
     * afterwards.
     */
    private boolean onSaveImagesChanged(final Preference pref, final Object newValue) {
        // Update the hint once the change has been applied
        new Handler().post(() -> updateSaveImagesHint());
        // Change listeners run before the value is saved, so the posted update reads the new state
        // rather than the old one.
        return true;
    }

    /**
     * The cast relies on the switch delivering a Boolean.
     */
    private boolean onMobileDataSyncChanged(Preference pref, Object newValue) {
        final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
        repositoryManager.set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, (Boolean) newValue);
        return true;
    }

    private boolean onResetDialogsClicked(Preference preference) {
        if (getActivity() == null || getActivity().getApplicationContext() == null) {
            return false;
        }

        // Application context is used so each store outlives this fragment.
        new ShownDialogsStore(getActivity().getApplicationContext()).reset();
        new ShownHintsStore(getActivity().getApplicationContext()).reset();
        new ShownTipsStore(getActivity().getApplicationContext()).reset();
        new AudioGuidePlayerReset(getActivity().getApplicationContext()).reset();

        Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        // Returning false tells the framework the click was not consumed.
        return false;
    }

    private boolean onResyncClicked(Preference preference) {
        if (getActivity() == null || getActivity().getApplicationContext() == null) {
            return false;
        }

        // Cancelable confirmation; handling the buttons is left to the host that shows it under
        // the "reset_sync" tag.
        AlertDialogFragment dialog = AlertDialogFragment.builder()
                .cancelable(true)
                .title(getString(R.string.reset))
                .message(getString(R.string.dialog_resync))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .build();

        showDialog(dialog, "reset_sync");
        return false;
    }

    private boolean onClearMapCacheClicked(final Preference clearMapCachePref, Preference preference) {
        // Disabled while clearing so the entry cannot start a second clear until a callback fires.
        clearMapCachePref.setEnabled(false);
        // Clears the map SDK's ambient tile cache and reports back through the callbacks.
        OfflineManager.getInstance(getContext()).clearAmbientCache(new OfflineManager.FileSourceCallback() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the fragment is gone; then the toast and re-enable
                // are skipped.
                if (!FragmentStateChecker.isAlive(SettingsFragment.this)) return;

                Toast.makeText(getContext(), getString(R.string.cache_setting_cleared), Toast.LENGTH_LONG).show();
                clearMapCachePref.setEnabled(true);
            }

            @Override
            public void onError(String message) {
                // Re-enabled without a toast so the user can try again.
                clearMapCachePref.setEnabled(true);
            }
        });
        return false;
    }

    /**
     * Mirrors the switch into the repository manager, which decides whether sync logs go to a
     * file.
     */
    private boolean onWriteSyncLogChanged(Preference preference, Object newValue) {
        final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
        repositoryManager.set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, (Boolean) newValue);
        return true;
    }

    /**
     * Collects the files behind the sync logger and shares them; returns true only when a chooser
     * was started.
     */
    private boolean onShareSyncLogClicked(Preference preference) {
        final ArrayList<File> syncLogFiles = new ArrayList<>();
        final Logger logger = RepositoryManager.instance(getContext()).getSyncLogger();

        // A stacked logger may hold several file loggers, and each one contributes its own file.
        if (logger instanceof StackedLogger) {
            for (Logger childLogger : ((StackedLogger) logger).getLoggers()) {
                if (childLogger instanceof FileLogger) {
                    final FileLogger fileLogger = (FileLogger) childLogger;
                    final File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                    if (syncLogFile != null) {
                        syncLogFiles.add(syncLogFile);
                    }
                }
            }
        } else if (logger instanceof FileLogger) {
            // A single file logger yields at most one file.
            final FileLogger fileLogger = (FileLogger) logger;
            final File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
            if (syncLogFile != null) {
                syncLogFiles.add(syncLogFile);
            }
        }

        // No file yet means sync has not written a log.
        if (syncLogFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no sync log available yet. Please start syncing...", Toast.LENGTH_LONG).show();
            return false;
        } else if (syncLogFiles.size() > 1) {
            // Several files go through the multi-file chooser, which carries no explicit MIME
            // type.
            final Intent chooserIntent = FileShareHelper.createChooserIntent(requireContext(), syncLogFiles,
                    getString(R.string.share));
            if (chooserIntent == null) {
                return false;
            }
            startActivity(chooserIntent);
        } else {
            // A single file is shared with the type guessed from its name.
            final File fileToShare = syncLogFiles.get(0);
            final String type = URLConnection.guessContentTypeFromName(fileToShare.getName());
            final Intent chooserIntent = FileShareHelper.createChooserIntent(requireContext(), fileToShare, type,
                    getString(R.string.share));
            if (chooserIntent == null) {
                return false;
            }
            startActivity(chooserIntent);
        }

        // Reached only after a chooser activity was started.
        return true;
    }

    private boolean onOfflineContentClicked(Preference preference) {
        // Both storage entries open the same screen, differing only in the content type: OOI here,
        // MAP below.
        showContent(OfflineStorageScreen.newInstance(requireContext(), OfflineContent.Type.OOI));
        return true;
    }

    private boolean onOfflineMapsClicked(Preference preference) {
        showContent(OfflineStorageScreen.newInstance(requireContext(), OfflineContent.Type.MAP));
        return true;
    }

    /**
     * Joins all statistics as "description: value" lines with no trailing newline.
     */
    private boolean onDeviceStatisticsClicked(Preference preference) {
        StringBuilder logBuilder = new StringBuilder();
        Map<DeviceStatistic, String> statistics = DeviceStatistic.getAllStatistics(getContext());
        // The last key is taken from the map's iteration order so the loop can skip the newline
        // after it.
        DeviceStatistic lastInMap = (DeviceStatistic)statistics.keySet().toArray()[statistics.keySet().toArray().length - 1];
        for (Map.Entry<DeviceStatistic, String> entry : statistics.entrySet()) {
            logBuilder.append(entry.getKey().getDescription()).append(": ").append(entry.getValue());
            // Example: entries A=1 and B=2 give "A: 1\nB: 2", since no newline follows B.
            if (lastInMap.ordinal() != entry.getKey().ordinal()) {
                logBuilder.append("\n");
            }
        }

        AlertDialogFragment dialog = AlertDialogFragment.builder()
                .cancelable(true)
                .title("Device statistics")
                .message(logBuilder.toString())
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.action_copy_to_clipboard))
                .build();

        showDialog(dialog, "device_statistics");
        return true;
    }

    // Developer Mode

    private static boolean onLogWriteToggled(ListPreference logPriorityPreference, Preference sendLogPreference, Preference pref, Object newValue) {
        // The checkbox delivers a Boolean; returning true lets it store the new state.
        final boolean enabled = (Boolean) newValue;

        if (logPriorityPreference != null) {
            logPriorityPreference.setEnabled(enabled);
        }
        if (sendLogPreference != null) {
            sendLogPreference.setEnabled(enabled);
        }
        return true;
    }

    /**
     * Shares every plain-text file in the log folder; returns false when there is no folder or the
     * chooser cannot be built.
     */
    private boolean onSendLogClicked(Preference preference) {
        final File logFolder = FileLogger.getLogFolder(getContext());
        // A null folder means logging has never created one.
        if (logFolder == null) {
            Toast.makeText(getContext(), "There is no log available yet which can be shared.", Toast.LENGTH_LONG).show();
            return false;
        }

        // Only files whose names map to "text/plain" are shared.
        final File[] filesToShare = logFolder.listFiles(file -> isSharableLogFile(file));
        // Several files use the multi-file chooser; with exactly one the guessed MIME type is
        // passed along; with none nothing is shared and true is still returned.
        if (filesToShare.length > 1) {
            final Intent chooserIntent = FileShareHelper.createChooserIntent(requireContext(), Arrays.asList(filesToShare),
                    getString(R.string.share));
            if (chooserIntent == null) {
                return false;
            }
            startActivity(chooserIntent);
        } else if (filesToShare.length == 1) {
            String type = URLConnection.guessContentTypeFromName(filesToShare[0].getName());
            final Intent chooserIntent = FileShareHelper.createChooserIntent(requireContext(), filesToShare[0], type,
                    getString(R.string.share));
            if (chooserIntent == null) {
                return false;
            }
            startActivity(chooserIntent);
        }

        return true;
    }

    /**
     * The type comes from the file name alone, not the contents.
     */
    private static boolean isSharableLogFile(File file) {
        return "text/plain".equals(URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * Deletes plain-text log files and then the folder; returns true once the folder could be
     * listed.
     */
    private boolean onDeleteLogClicked(Preference preference) {
        boolean result = false;

        final File logFolder = FileLogger.getLogFolder(requireContext());
        if (logFolder != null) {
            // Uses the same filter as sharing, so only plain-text files are removed.
            final File[] deletableLogFiles = logFolder.listFiles(file -> isDeletableLogFile(file));
            if (deletableLogFiles != null) {
                for (File logFile : deletableLogFiles) {
                    logFile.delete();
                }

                // Removing a directory succeeds only once it is empty, so the toast appears only
                // when every file in it was removed.
                final boolean deleteResult = logFolder.delete();
                if (deleteResult) {
                    Toast.makeText(getContext(), "Logfiles deleted successfully.", Toast.LENGTH_LONG).show();
                }

                // Set even when some deletions failed, since the folder was listed.
                result = true;
            }
        }

        return result;
    }

    private static boolean isDeletableLogFile(File file) {
        return "text/plain".equals(URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * Returns true at once so the list stores the new path; an asynchronous failure later reverts
     * it.
     */
    private boolean onMapCachePathChanged(final ListPreference mapsCachePref, Preference pref, Object newValue) {
        // The path change is reported to the callbacks below.
        FileSource.setResourcesCachePath(newValue.toString(), new FileSource.ResourcesCachePathChangeCallback() {
            @Override
            public void onSuccess(String path) {
            }

            @Override
            public void onError(String message) {
                // The error text is shown only in developer mode.
                final DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
                if (developerSettings != null && developerSettings.isDeveloperModeEnabled()) {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
                // Skipped once the fragment has no context; otherwise the list goes back to the
                // path actually in use.
                if (getContext() != null) {
                    // Setting the value in code does not call change listeners, so this revert
                    // does not trigger a new path change.
                    mapsCachePref.setValue(FileSource.getResourcesCachePath(requireContext()));
                }
            }
        });
        return true;
    }

    // Info

    private boolean onPermissionsClicked(Preference preference) {
        // Uses the system action for an app's details page, addressed by a "package:" URI.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Without an activity there is no package name, so nothing is started.
        if (getActivity() != null) {
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            requireContext().startActivity(intent);
        }
        // The click is reported as unhandled either way.
        return false;
    }

    private boolean onVersionInfoClicked(Preference preference) {
        // The copy-to-clipboard label sits on the negative button; what it does is up to the host.
        AlertDialogFragment dialog = AlertDialogFragment.builder()
                .cancelable(true)
                .title(getString(R.string.version_info))
                .message(VersionInfo.getDetails(requireContext()))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.action_copy_to_clipboard))
                .build();

        // Shown through the host, like the other alerts here.
        showDialog(dialog, "version_info_dialog_fragment");
        return true;
    }

    private boolean onLicensesClicked(Preference preference) {
        // Tagged with the preference key in the child fragment manager.
        new LicensesDialogFragment.Builder(requireContext())
                .setNotices(R.raw.notices)
                .build()
                .show(getChildFragmentManager(), preference.getKey());
        return true;
    }

    // Methods

    @Nullable
    private BaseFragment.Callbacks findCallbacks() {
        // The parent fragment must be a SettingsHost; when there is no parent the result is null
        // and nothing opens.
        SettingsHost host = (SettingsHost) getCallbackFragment();
        return host != null ? host.getCallbacks() : null;
    }

    /**
     * Sub-screens open through the host's callbacks; with no callbacks the call does nothing.
     */
    private void showContent(final ModuleFragment screen) {
        BaseFragment.Callbacks callbacks = findCallbacks();
        if (callbacks != null) {
            callbacks.openFragment(screen, null);
        }
    }

    /**
     * Dialogs are shown by the host rather than by this fragment, so the host receives the button
     * results.
     */
    private void showDialog(AlertDialogFragment dialog, String tag) {
        SettingsHost host = (SettingsHost) getCallbackFragment();
        if (host != null) {
            host.showDialog(dialog, tag);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The preference list view; kept so setLoading can hide it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The wrapper layers the loading view over the list without touching the list's layout.
        FrameLayout rootWrapperLayout = new FrameLayout(requireContext());
        rootWrapperLayout.addView(rootView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the list so it draws on top.
        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams loadingViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Wrap-content with center gravity keeps the indicator in the middle of the screen.
        loadingViewLayoutParams.gravity = Gravity.CENTER;
        rootWrapperLayout.addView(loadingView, loadingViewLayoutParams);

        // Disable the item animations of the list
        if (getListView().getItemAnimator() != null) {
            // With zero durations, showing and hiding account entries changes the list at once
            // instead of animating each row.
            getListView().getItemAnimator().setAddDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
            getListView().getItemAnimator().setChangeDuration(0);
        }

        // The wrapper, not the list, becomes the fragment's view.
        return rootWrapperLayout;
    }

    /**
     * Before onCreateView both views are null and the call does nothing.
     */
    public void setLoading(boolean isLoading) {
        if (rootView != null && loadingView != null) {
            if (isLoading) {
                // Invisible rather than gone, so the list keeps its size while loading.
                rootView.setVisibility(View.INVISIBLE);
                loadingView.setState(LoadingStateView.State.BUSY);
            } else {
                rootView.setVisibility(View.VISIBLE);
                loadingView.setState(LoadingStateView.State.IDLE);
            }
        }
    }

    /**
     * The login check is asynchronous, so the change is applied later in applyApiServerChange.
     */
    private boolean onApiServerChangeRequested(ListPreference apiServerPreference, String defaultValue, EditTextPreference otherApiServerPreference,
                                               Configuration.ApiServer currentServer, String currentServerSummary,
                                               String approvalAPIServerSummary, String developmentAPIServerSummary, String customAPIServerSummary,
                                               Preference preference, Object newValue) {
        OAX oax = new OAX(getContext());
        // canAutoLogin stands in for "is a user signed in"; its Boolean may be null.
        oax.community().user().canAutoLogin().async(isLoggedIn -> {
            applyApiServerChange(apiServerPreference, newValue, defaultValue, otherApiServerPreference,
                    currentServer, currentServerSummary, approvalAPIServerSummary, developmentAPIServerSummary, customAPIServerSummary,
                    isLoggedIn
            );
        });
        // Returning false stops the framework from storing the value now; applyApiServerChange
        // writes it with setValue once the login check returns.
        return false;
    }

    /**
     * Applies a server choice: refuses it when signed in without DMS, otherwise stores it, updates
     * both summaries and logs out a signed-in user.
     */
    private void applyApiServerChange(ListPreference apiServerPreference, Object newValue, String defaultValue, EditTextPreference otherApiServerPreference,
                                      Configuration.ApiServer currentServer, String currentServerSummary,
                                      String approvalAPIServerSummary, String developmentAPIServerSummary, String customAPIServerSummary,
                                      Boolean isLoggedIn) {
        // Without DMS a signed-in user has to log out first, and the choice is dropped.
        if (!getResources().getBoolean(R.bool.dms__enabled) && isLoggedIn != null && isLoggedIn) {
            Toast.makeText(getContext(), "Error: you must logout from your user-account before changing the server", Toast.LENGTH_LONG).show();
            return;
        }

        // Stores the value itself, because the change listener returned false.
        apiServerPreference.setValue(newValue.toString());
        // The default entry shows the server resolved at bind time and its label; approval,
        // development and custom are checked next, and any other value falls back to production.
        if (newValue.equals(defaultValue)) {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(currentServer.getValue());
            apiServerPreference.setSummary(newValue.toString() + " (" + currentServerSummary + ")");
        } else if (newValue.equals(approvalAPIServerSummary)) {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(Configuration.ApiServer.approval().getValue());
            apiServerPreference.setSummary(newValue.toString());
        } else if (newValue.equals(developmentAPIServerSummary)) {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(Configuration.ApiServer.development().getValue());
            apiServerPreference.setSummary(newValue.toString());
        } else if (newValue.equals(customAPIServerSummary)) {
            otherApiServerPreference.setEnabled(true);
            otherApiServerPreference.setSummary(otherApiServerPreference.getText());
            apiServerPreference.setSummary(newValue.toString());
        } else {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(Configuration.ApiServer.production().getValue());
            apiServerPreference.setSummary(newValue.toString());
        }

        // Shown for every accepted change, since the new server only takes effect after a restart.
        Toast.makeText(getContext(), "Api-Server changed: You should force-restart the application", Toast.LENGTH_LONG).show();

        // Only reachable with DMS enabled, since otherwise a signed-in user returned early above.
        if (isLoggedIn != null && isLoggedIn) {
            setLoading(true);
            // The logout fragment is tagged so updateAccountPreferences can tell a logout is
            // running; it reports back through onLogout.
            getChildFragmentManager().beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the screens listed in getRootScreenKeys observe the user; other nested screens skip
        // loading and observation.
        if (getRootScreenKeys().contains(getPreferenceScreen().getKey())) {
            // The loading overlay stays until onChanged passes a user on to
            // updateAccountPreferences.
            if (getPreferenceLifecycleOwner() != null) {
                setLoading(true);
                // Observed through the view-scoped owner, so the observer is dropped when this
                // view is destroyed.
                viewModel.getUser().observe(getPreferenceLifecycleOwner(), this);
            }
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        // The parent fragment serves as host for dialogs, navigation and nested screens.
        return getParentFragment();
    }

    // ////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    // ////////////////////////////////////////////////////////////////

    private static void bindSummary(Preference preference) {
        // No extra listener, so every value is accepted and only the summary follows it.
        bindSummaryListener(preference, null);
    }

    /**
     * Installs the summary wrapper and runs it once with the stored value, passed as a String,
     * defaulting to "" when nothing is stored.
     */
    private static void bindSummaryListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
        // The wrapper calls the given listener first and updates the summary only if that listener
        // accepts.
        final Preference.OnPreferenceChangeListener wrapper = wrapChangeListener(listener);

        // Set the wrapper as the listener on the preference.
        preference.setOnPreferenceChangeListener(wrapper);

        // Trigger the wrapper to display the current value of the preference.
        wrapper.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Each call returns a new lambda that holds its own listener.
     */
    private static Preference.OnPreferenceChangeListener wrapChangeListener(final Preference.OnPreferenceChangeListener otherListener) {
        // The other listener may be null, in which case every value is accepted.
        return (pref, newValue) -> applySummaryChange(otherListener, pref, newValue);
    }

    /*
     * Shows the new value (or the matching list entry) as summary after the given listener accepted it.
     */
    private static boolean applySummaryChange(final Preference.OnPreferenceChangeListener otherListener,
            Preference preference, Object newValue) {
        // A rejection from the wrapped listener leaves the summary and the stored value unchanged.
        if (otherListener != null && !otherListener.onPreferenceChange(preference, newValue)) {
            return false;
        }
        // Values are compared as text, so a Boolean or number becomes its string form.
        final String value = newValue.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Example: values ["/a", "/b"] with entries ["Internal: /a", "External: /b"] and
            // newValue "/b" give index 1 and summary "External: /b"; an unknown value gives -1 and
            // no summary.
            int index = listPreference.findIndexOfValue(value);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            // Other preference types show the raw value.
            preference.setSummary(value);
        }
        // True lets the framework store the new value.
        return true;
    }

    /**
     * Update the hint showing the folder images are saved to
     */
    private void updateSaveImagesHint() {
        // Without the hint entry on this screen there is nothing to update.
        Preference saveImagesHint = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
        if (saveImagesHint != null) {
            // The false argument is passed through to ImageGalleryFiles; a null directory gives an
            // empty hint.
            File dir = ImageGalleryFiles.getStorageDirectory(this, false);
            // The folder path is filled into the localized hint text.
            String hint = dir != null
                    ? TextFormatter.from(requireContext(), R.string.settings_save_photo_android_hint).arg(dir.getPath()).format()
                    : "";
            saveImagesHint.setSummary(hint);
        }
    }

    /**
     * Already set up the summary text string and add a listener that will react on changes to preference
     */
    private void bindApiServerPreference(ListPreference apiServerPreference, EditTextPreference otherApiServerPreference) {
        // Without a shared configuration the production server is taken as the current one.
        Configuration configuration = OA.getSharedConfiguration();
        Configuration.ApiServer currentServer = configuration != null
                ? configuration.getApiServer() : Configuration.ApiServer.production();

        // The default entry's value also serves as its label prefix in the summary.
        final String defaultValue = getString(R.string.preference_value_app_developer_api_server_default);
        String defaultServerHint = getString(R.string.preference_value_app_developer_api_server_production);
        final String approvalAPIServerSummary = getString(R.string.preference_value_app_developer_api_server_approval);
        final String developmentAPIServerSummary = getString(R.string.preference_value_app_developer_api_server_development);
        final String customAPIServerSummary = getString(R.string.preference_value_app_developer_api_server_other);

        // The hint names the server that "default" currently resolves to: production unless the
        // configuration points at approval, development or a custom server.
        if (!currentServer.isProduction()) {
            if (currentServer.isApproval()) {
                defaultServerHint = approvalAPIServerSummary;
            } else if (currentServer.isDevelopment()) {
                defaultServerHint = developmentAPIServerSummary;
            } else {
                defaultServerHint = customAPIServerSummary;
            }
        }

        // Used to read the stored custom hostname for the summary.
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Example: stored value is the default and the current server is approval; the summary
        // becomes the default value followed by the approval label in parentheses, and the
        // hostname summary shows the approval server's value.
        if (apiServerPreference.getValue().equals(defaultValue)) {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(currentServer.getValue());
            apiServerPreference.setSummary(defaultValue + " (" + defaultServerHint + ")");
        } else if (apiServerPreference.getValue().equals(approvalAPIServerSummary)) {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(Configuration.ApiServer.approval().getValue());
            apiServerPreference.setSummary(apiServerPreference.getValue());
        } else if (apiServerPreference.getValue().equals(developmentAPIServerSummary)) {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(Configuration.ApiServer.development().getValue());
            apiServerPreference.setSummary(apiServerPreference.getValue());
        } else if (apiServerPreference.getValue().equals(customAPIServerSummary)) {
            // The custom hostname can be edited only in developer mode; without developer settings
            // the enabled state is left unchanged.
            final DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
            if (developerSettings != null) {
                otherApiServerPreference.setEnabled(developerSettings.isDeveloperModeEnabled());
            }
            // Shows the stored custom hostname, or no summary if none is stored.
            otherApiServerPreference.setSummary(sharedPreference.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null));
            apiServerPreference.setSummary(apiServerPreference.getValue());
        } else {
            otherApiServerPreference.setEnabled(false);
            otherApiServerPreference.setSummary(Configuration.ApiServer.production().getValue());
            apiServerPreference.setSummary(apiServerPreference.getValue());
        }

        // A final copy so the lambda can capture the hint.
        final String currentServerSummary = defaultServerHint;
        // Every value computed here is captured, so later changes use the server and labels from
        // binding time.
        apiServerPreference.setOnPreferenceChangeListener((pref, newValue) -> onApiServerChangeRequested(
                apiServerPreference, defaultValue, otherApiServerPreference,
                currentServer, currentServerSummary,
                approvalAPIServerSummary, developmentAPIServerSummary, customAPIServerSummary,
                pref, newValue)
        );
    }

    /**
     * Already set up the summary text string and add a listener that will react on changes to preference
     */
    private void bindNavigationServerPreference(ListPreference navigationServerPreference, EditTextPreference otherNavigationServerPreference) {
        // The default value doubles as the summary text whenever the custom server is not
        // selected.
        final String defaultValue = getString(R.string.preference_value_app_developer_navigation_server_default);
        final String customNavigationServerSummary = getString(R.string.preference_value_app_developer_navigation_server_custom);

        // Read for the stored custom navigation hostname.
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // With the custom server chosen, the hostname entry shows the stored host; otherwise both
        // entries show the default value.
        if (navigationServerPreference.getValue().equals(customNavigationServerSummary)) {
            otherNavigationServerPreference.setSummary(sharedPreference.getString(getString(R.string.preference_key_app_developer_navigation_server_other_hostname), null));
            navigationServerPreference.setSummary(navigationServerPreference.getValue());
        } else {
            otherNavigationServerPreference.setSummary(defaultValue);
            navigationServerPreference.setSummary(defaultValue);
        }

        // Replaces the summary listener set earlier, so this handler owns every later change.
        navigationServerPreference.setOnPreferenceChangeListener((pref, newValue) -> onNavigationServerChanged(
                navigationServerPreference, customNavigationServerSummary, otherNavigationServerPreference, defaultValue,
                pref, newValue)
        );
    }

    /**
     * Stores the choice itself and returns false so the framework does not write it a second time.
     */
    private static boolean onNavigationServerChanged(ListPreference navigationServerPreference, String customNavigationServerSummary, EditTextPreference otherNavigationServerPreference, String defaultValue, Preference preference, Object newValue) {
        // setValue saves the value without calling change listeners, so this handler is not
        // re-entered.
        navigationServerPreference.setValue(newValue.toString());

        // The custom choice shows the hostname currently entered in the text entry.
        if (newValue.equals(customNavigationServerSummary)) {
            otherNavigationServerPreference.setSummary(otherNavigationServerPreference.getText());
            navigationServerPreference.setSummary(newValue.toString());
        } else {
            otherNavigationServerPreference.setSummary(defaultValue);
            navigationServerPreference.setSummary(defaultValue);
        }
        // The value was already stored by setValue above.
        return false;
    }

    /**
     * The text entry works as a command line rather than a setting.
     */
    private void bindChuckCommandHandler(EditTextPreference chuckCommandPreference) {
        chuckCommandPreference.setOnPreferenceChangeListener((pref, newValue) -> onChuckCommand(pref, newValue));
    }

    /**
     * Runs the matching command and returns false, so the typed text is never saved.
     */
    private boolean onChuckCommand(Preference pref, Object newValue) {
        if (newValue instanceof String) {
            // Matching is exact and case-sensitive; any other text runs nothing.
            switch ((String) newValue) {
            case "#Chuck#DumpSession":
                OAX oax = new OAX(getContext());
                // Auto-login supplies a session whose details are copied to the clipboard.
                oax.community().user().autoLogin().async(result -> copySessionToClipboard(result));
                break;
            case "#Chuck#Crash":
                DebugCrash.crash();
                break;
            }
        }
        // Shown for every input, whether or not it matched a command.
        Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();
        // Rejecting the change keeps the text entry empty for the next command.
        return false;
    }

    /**
     * Copies the session fields as "key=value" lines, or a "No valid session" note when login
     * failed.
     */
    private void copySessionToClipboard(final LoginResult loginResult) {
        ClipData clipData = null;
        ClipboardManager clipboardManager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A successful login without a session copies nothing.
        if (loginResult != null && loginResult.isSuccess()) {
            Session session = loginResult.getSession();
            if (session != null) {
                // Example: "token=…\nusername=…\nuserId=…\naccountId=…\nlastLogin=…", each value
                // taken straight from the session.
                clipData = ClipData.newPlainText("Copied Text",
                        "token=" + session.getToken() + "\n" +
                                "username=" + session.getUsername() + "\n" +
                                "userId=" + session.getUserId() + "\n" +
                                "accountId=" + session.getAccountId() + "\n" +
                                "lastLogin=" + session.getLastLogin());
            }
        } else {
            // Also used when the result itself is null.
            clipData = ClipData.newPlainText("Copied Text", "No valid session");
        }

        // Clipboard content is set only when there is something to copy.
        if (clipboardManager != null && clipData != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    /**
     * The token arrives asynchronously and is written into the entry when it does.
     */
    private void bindPushToken(EditTextPreference pushTokenPreference) {
        PushTokenProvider pushTokenProvider = PushTokenProvider.Companion.getInstance(requireContext());
        // The entry is captured so the callback updates this entry directly.
        pushTokenProvider.requestToken(token -> showPushToken(pushTokenPreference, token));
    }

    /**
     * The token becomes both summary and text so it can be copied from the edit field.
     */
    private static void showPushToken(EditTextPreference pushTokenPreference, String token) {
        // A null token shows "-" as summary and a note in the field.
        if (token != null) {
            pushTokenPreference.setSummary(token);
            pushTokenPreference.setText(token);
        } else {
            pushTokenPreference.setSummary("-");
            pushTokenPreference.setText("No token available");
        }
    }

    /**
     * Same pattern as the push token, using the Firebase token provider.
     */
    private void bindFirebaseToken(EditTextPreference firebaseTokenPreference) {
        FirebaseTokenProvider firebaseTokenProvider = FirebaseTokenProvider.Companion.getInstance(requireContext());
        firebaseTokenProvider.requestToken(token -> showFirebaseToken(firebaseTokenPreference, token));
    }

    /**
     * Declared to return Unit so the method reference fits the provider's Kotlin callback type; it
     * returns null rather than Unit.INSTANCE.
     */
    private static Unit showFirebaseToken(EditTextPreference firebaseTokenPreference, String token) {
        if (token != null) {
            firebaseTokenPreference.setSummary(token);
            firebaseTokenPreference.setText(token);
        } else {
            firebaseTokenPreference.setSummary("-");
            firebaseTokenPreference.setText("No token available");
        }

        // The returned value is the Unit result of the Kotlin callback.
        return null;
    }

    /**
     * Updates the account section for the given user, or null for signed out; screens without the
     * account category instead set the language filter.
     */
    public void updateAccountPreferences(@Nullable User user) {
        // A logout child fragment still present means a logout is in progress, so the overlay
        // stays.
        boolean isLogoutOngoing = getChildFragmentManager().findFragmentByTag("logout_fragment") != null;
        // Otherwise the overlay set in onActivityCreated or onLogout is removed here.
        setLoading(isLogoutOngoing);

        String signInKey = getString(R.string.preference_key_account_sign_in);

        final PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        final ListPreference languageFilter = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_language_filter));
        final PreferenceCategory appCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category));


        // The root screen has the account category; a nested screen such as the general screen may
        // have only the language filter.
        if (accountCategory != null) {
            // Signed out: only the sign-in entry is shown.
            if (user == null) {
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    final Preference preference = accountCategory.getPreference(i);
                    preference.setVisible(preference.getKey().equals(signInKey));
                }

                // The cast relies on the sign-in entry being a ButtonPreference in the XML.
                final ButtonPreference buttonPreference = (ButtonPreference)accountCategory.findPreference(getString(R.string.preference_key_account_sign_in));
                // Clears any busy state left from an earlier sign-in or sign-out.
                buttonPreference.setBusy(false);
                buttonPreference.setOnButtonClickListener(this::onSignInClicked);

            } else {
                // Signed in: every entry except sign-in is shown.
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    final Preference preference = accountCategory.getPreference(i);
                    preference.setVisible(!preference.getKey().equals(signInKey));
                }

                final Preference membershipPreference = accountCategory.findPreference(getString(R.string.preference_key_account_membership_screen));
                // Membership stays hidden when MembershipUtils reports it unavailable.
                membershipPreference.setVisible(MembershipUtils.isMembershipAvailable(requireContext()));
                membershipPreference.setOnPreferenceClickListener(preference -> onMembershipClicked(preference));

                // The sign-out button asks for confirmation before anything happens.
                final ButtonPreference buttonPreference = (ButtonPreference)accountCategory.findPreference(getString(R.string.preference_key_account_sign_out));
                buttonPreference.setBusy(false);
                buttonPreference.setOnButtonClickListener(this::onSignOutClicked);

                // Notifications

                Preference notificationsPref = accountCategory.findPreference(getString(R.string.preference_key_account_notifications));
                notificationsPref.setOnPreferenceClickListener(preference -> onNotificationsClicked(preference));

                // Privacy

                Preference privacyPref = accountCategory.findPreference(getString(R.string.preference_key_app_privacy_screen));
                privacyPref.setOnPreferenceClickListener(preference -> onPrivacyClicked(preference));

                // BuddyBeacon

                final Preference buddyBeaconPref = accountCategory.findPreference(getString(R.string.preference_key_app_buddybeacon_screen));
                if (buddyBeaconPref != null) {
                    buddyBeaconPref.setOnPreferenceClickListener(preference -> onBuddyBeaconClicked(preference));
                }

                // Connected accounts
                final Preference connectedAccountsPref = accountCategory.findPreference(getString(R.string.preference_key_account_connected_accounts));
                if (connectedAccountsPref != null) {
                    // Shown only when the user has at least one connected account.
                    if (user.getConnectedAccounts().isEmpty()) {
                        connectedAccountsPref.setVisible(false);
                    } else {
                        connectedAccountsPref.setVisible(true);
                        connectedAccountsPref.setOnPreferenceClickListener(this::onConnectedAccountsClicked);

                    }
                }

            }
        } else if (languageFilter != null) {
            // The filter shows the user's stored translation preference by its enum name, matching
            // the list values.
            if (user != null) {
                languageFilter.setValue(user.getAccountSettings().getTranslationPreference().name());
                // The summary is the label of the entry just selected.
                languageFilter.setSummary(languageFilter.getEntry());
            }
            else {
                // Without a user there is no stored preference, so the whole filter category is
                // hidden.
                final MultilinePreferenceCategory languageFilterCategory = (MultilinePreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_language_filter_category));
                languageFilterCategory.setVisible(false);
            }
        }
    }

    /**
     * Opens the community module through the host; without a host nothing happens.
     */
    private void onSignInClicked(View view) {
        SettingsHost host = (SettingsHost) getCallbackFragment();
        if (host != null) {
            NavigationHelper.openModule(host, false, "community");
        }
    }

    /**
     * Returns false even though the screen was opened.
     */
    private boolean onMembershipClicked(Preference preference) {
        showContent(MembershipScreen.newInstance());
        return false;
    }

    /**
     * Only asks for confirmation; the host showing "logout_dialog" handles the answer.
     */
    private void onSignOutClicked(View view) {
        AlertDialogFragment dialog = AlertDialogFragment.builder()
                .message(getResources().getString(R.string.alert_signout))
                .positiveButton(getString(R.string.yes))
                .negativeButton(getString(R.string.no))
                .build();
        // Shown through the host so it can act on the buttons.
        showDialog(dialog, "logout_dialog");
    }

    private boolean onNotificationsClicked(Preference preference) {
        showContent(NotificationsScreen.newInstance());
        return true;
    }

    private boolean onPrivacyClicked(Preference preference) {
        showContent(PrivacyScreen.newInstance());
        return true;
    }

    private boolean onBuddyBeaconClicked(Preference preference) {
        final ModuleFragment buddyBeaconScreen = BuddyBeaconScreen.newInstance();
        showContent(buddyBeaconScreen);
        return true;
    }

    private boolean onConnectedAccountsClicked(Preference preference) {
        final ModuleFragment connectedAccountsScreen = ConnectedAccountsScreen.newInstance();
        showContent(connectedAccountsScreen);
        return true;
    }

    /**
     * Called by LogoutFragment when it finishes; the child fragment is removed and the user
     * reloaded.
     */
    @Override
    public void onLogout(LogoutFragment fragment, LogoutResult result) {
        // Removing the tagged fragment lets updateAccountPreferences stop treating the logout as
        // in progress.
        getChildFragmentManager().beginTransaction().remove(fragment).commit();
        // The overlay stays until the reloaded user arrives in onChanged.
        setLoading(true);
        // The user LiveData then delivers the new state to updateAccountPreferences.
        viewModel.reloadUser();
    }

    /**
     * Keys of the screens that show the loading overlay and observe the user; built new on each
     * call.
     */
    private Set<String> getRootScreenKeys() {
        final Set<String> keySet = new HashSet<>();
        keySet.add(getString(R.string.preference_key_root_screen));
        keySet.add(getString(R.string.preference_key_account_membership_screen));
        keySet.add(getString(R.string.preference_key_account_change_password));
        keySet.add(getString(R.string.preference_key_account_notifications));
        keySet.add(getString(R.string.preference_key_app_general_screen));

        return keySet;
    }

    /**
     * Removes sync log files on destroy, but only when writing them is turned off.
     */
    private void deleteSyncLogFiles() {
        // With writing enabled the files are kept so they can still be shared later.
        final boolean writeLogIsEnabled = RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE);
        if (!writeLogIsEnabled) {
            final Logger logger = RepositoryManager.instance(requireContext()).getSyncLogger();
            // Same logger walk as onShareSyncLogClicked, deleting each existing file instead of
            // collecting it.
            if (logger instanceof StackedLogger) {
                for (Logger childLogger : ((StackedLogger) logger).getLoggers()) {
                    if (childLogger instanceof FileLogger) {
                        final FileLogger fileLogger = (FileLogger) childLogger;
                        final File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                        if (syncLogFile != null && syncLogFile.exists()) {
                            syncLogFile.delete();
                        }
                    }
                }
            } else if (logger instanceof FileLogger) {
                final FileLogger fileLogger = (FileLogger) logger;
                final File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                if (syncLogFile != null && syncLogFile.exists()) {
                    syncLogFile.delete();
                }
            }
        }
    }

    /**
     * Never null: a new owner is created in onDestroyView, so this returns a fresh one for the
     * next view.
     */
    @NonNull
    public LifecycleOwner getPreferenceLifecycleOwner() {
        return lifecycleOwner;
    }

    /**
     * The view lifecycle starts only once the view exists, before onActivityCreated begins
     * observing.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // CREATED alone does not deliver LiveData values; that waits for ON_START.
        lifecycleOwner.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarded after super, so the fragment is started before observers become active.
        lifecycleOwner.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleOwner.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        // Pause and stop are forwarded before super, mirroring start and resume in reverse.
        lifecycleOwner.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleOwner.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // DESTROYED removes LiveData observers tied to this owner.
        lifecycleOwner.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // A new owner starts in its initial state, so a recreated view can run the same
        // create-start-resume sequence again.
        lifecycleOwner = new ViewLifecycleOwner();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Runs before super so the context needed to find the log files is still available.
        deleteSyncLogFiles();
        super.onDestroy();
    }

    /**
     * A minimal LifecycleOwner whose state is set only by the fragment's view callbacks, used to
     * scope the user observation to the view.
     */
    static class ViewLifecycleOwner implements LifecycleOwner {
        /**
         * Holds the state that handleLifecycleEvent moves forward and back.
         */
        private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        /**
         * Observers registered with this owner follow the registry below.
         */
        @Override
        @NonNull
        public Lifecycle getLifecycle() {
            return getLifecycleRegistry();
        }

        /**
         * Exposed so the fragment can push lifecycle events into it.
         */
        public LifecycleRegistry getLifecycleRegistry() {
            return lifecycleRegistry;
        }
    }
}
