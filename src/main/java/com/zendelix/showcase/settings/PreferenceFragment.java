/*
 * Settings screen built from a preference XML resource: onCreatePreferences looks up each entry by
 * key and wires its click or change listener, and onChanged shows or hides the account entries
 * each time the user LiveData from SettingsViewModel emits a value. Actions that need a host, such
 * as dialogs, sub-pages and login, go through the parent fragment cast to SettingsHost, and do
 * nothing when there is no parent. The fragment drives its own ViewLifecycleOwner from its view
 * callbacks. The user observer and PackDatabaseObserver, which follows map-cache clearing through
 * local broadcasts, are both bound to that owner. Developer entries cover log files, sync and GPS
 * debug files, API and navigation server choice, token display and debug commands; sync log and
 * track files are removed in onDestroy when their switches are off.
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
import android.os.Looper;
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
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.navigation.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.RepositoryManager.BoolSyncSetting;
import com.zendelix.sdk.api.sync.SyncUtils;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.offline.PackDatabaseService;

import com.zendelix.showcase.community.account.LogoutFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.showcase.framework.dialog.AlertDialogFragment;

import com.zendelix.showcase.login.LoginNavigation;
import com.zendelix.showcase.login.LoginOrigin;

import com.zendelix.showcase.content.imagegallery.ImageGalleryFiles;

import com.zendelix.showcase.membership.MembershipUtils;

import de.psdev.licensesdialog.LicensesDialogFragment;

import com.zendelix.showcase.modules.BuddyBeaconScreen;
import com.zendelix.showcase.modules.ConnectedAccountsScreen;
import com.zendelix.showcase.modules.LanguageRegionScreen;
import com.zendelix.showcase.modules.NotificationsScreen;
import com.zendelix.showcase.modules.OfflineStorageScreen;
import com.zendelix.showcase.modules.PrivacyScreen;

import com.zendelix.showcase.receivers.PackDatabaseReceiver;

import com.zendelix.utils.TextFormatter;

import com.zendelix.showcase.FirebaseTokenProvider;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.DebugCrash;
import com.zendelix.showcase.PushTokenProvider;

import com.zendelix.showcase.tips.ShownTipsStore;

import com.zendelix.showcase.ui.SnackbarFactory;

import com.zendelix.showcase.architecture.viewmodel.SettingsViewModel;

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
 * Receives User updates as an Observer; every emission, with null meaning logged out, re-runs the
 * visibility logic in onChanged.
 */
public class PreferenceFragment extends PreferenceFragmentCompat
        implements Observer<User> {

    /**
     * List view created by PreferenceFragmentCompat.onCreateView, kept so setLoading can hide it
     * while the overlay spinner shows; null until the view exists.
     */
    public View rootView;
    /**
     * Busy/idle indicator laid over rootView in the FrameLayout that onCreateView builds.
     */
    public LoadingStateView loadingView;
    /**
     * Progress snackbar for map-cache clearing; non-null only between
     * setCacheProgressVisible(true) creating one and setCacheProgressVisible(false) clearing it.
     */
    public Snackbar snackbar;

    /**
     * Obtained in onCreate; its user LiveData is observed in onActivityCreated, and only on root
     * screens.
     */
    public SettingsViewModel viewModel;

    /**
     * One instance per fragment, added to the current lifecycleOwner only on the storage screen,
     * so its ON_RESUME and ON_PAUSE handlers register and unregister the broadcast receiver.
     */
    public final PackDatabaseObserver packDatabaseObserver = new PackDatabaseObserver();

    /**
     * Confirmation for profile deletion, shown through the host under the tag "delete_profile";
     * the View parameter lets it serve as a button click listener.
     */
    private void showDeleteAccountDialog(View view) {
        AlertDialogFragment dialog = AlertDialogFragment
                .builder()
                .message(getResources().getString(R.string.alert_delete_account))
                .positiveButton(getString(R.string.yes))
                .negativeButton(getString(R.string.no))
                .build();
        showDialog(dialog, "delete_profile");
    }

    /**
     * Sign-out confirmation shown through the host under the tag "logout_dialog"; also used as a
     * button click listener.
     */
    private void showLogoutDialog(View view) {
        AlertDialogFragment dialog = AlertDialogFragment
                .builder()
                .message(getResources().getString(R.string.alert_signout))
                .positiveButton(getString(R.string.yes))
                .negativeButton(getString(R.string.no))
                .build();
        showDialog(dialog, "logout_dialog");
    }

    /**
     * Fragment result listener registered on the parent in onCreate. A true "profile_deleted" flag
     * shows the spinner and adds a LogoutFragment child tagged "logout_fragment"; onChanged keeps
     * the spinner on as long as that tag is found. Returns Unit because the listener is a Kotlin
     * function type.
     */
    private Unit onProfileDeletedResult(String key, Bundle result) {
        boolean deleted = result.getBoolean("profile_deleted", false);
        if (deleted) {
            setLoading(true);
            // User is now deleted, so log out
            getChildFragmentManager()
                    .beginTransaction()
                    .add(LogoutFragment.newInstance(), "logout_fragment")
                    .commit();
        }
        return Unit.INSTANCE;
    }

    /**
     * Builds one "description: value" line per statistic, separated by newlines, with no newline
     * after the entry whose key matches the last key of the key set. With three entries A, B and C
     * the text is "A: a\nB: b\nC: c". Returns true to mark the click as handled.
     */
    private boolean showDeviceStatistics(Preference preference) {
        StringBuilder statistics = new StringBuilder();
        Map<DeviceStatistic, String> deviceStatistics = DeviceStatistic.getAllStatistics(getContext());
        // Last key in the map's iteration order; the loop compares ordinals against it to spot the
        // final line.
        DeviceStatistic lastDeviceStatistic = (DeviceStatistic) deviceStatistics.keySet().toArray()[deviceStatistics.keySet().toArray().length - 1];
        for (Map.Entry<DeviceStatistic, String> entry : deviceStatistics.entrySet()) {
            statistics.append(entry.getKey().getDescription()).append(": ").append(entry.getValue());
            if(lastDeviceStatistic.ordinal() != entry.getKey().ordinal()) {
                statistics.append("\n");
            }
        }
        // Cancelable dialog shown under the tag "device_statistics"; the negative button carries
        // the copy-to-clipboard label.
        AlertDialogFragment dialog = AlertDialogFragment
                .builder()
                .cancelable(true)
                .title("Device statistics")
                .message(statistics.toString())
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.action_copy_to_clipboard)).build();
        showDialog(dialog, "device_statistics");
        return true;
    }

    /**
     * Change listener for the write-log checkbox: the new Boolean value enables or disables the
     * priority list and the send-log entry, either of which may be absent. Returns true so the
     * checkbox stores the new value.
     */
    public static boolean updateDeveloperLogPreferences(@Nullable ListPreference listPriority,
                                                        @Nullable Preference sendLog,
                                                        @Nullable Preference preference,
                                                        @NonNull Object newValue) {
        // The checkbox delivers a Boolean, so this cast holds for the listener installed in
        // onCreatePreferences.
        boolean writeLog = (boolean) newValue;
        if (listPriority != null) {
            listPriority.setEnabled(writeLog);
        }
        if (sendLog != null) {
            sendLog.setEnabled(writeLog);
        }
        return true;
    }

    /**
     * File filter for shareLogFiles: keeps files whose name maps to the text/plain MIME type, such
     * as a .txt suffix; other files in the log folder are not shared.
     */
    public static boolean isPlainTextFileForShare(File file){
        return "text/plain".equals(URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * Shares the developer log files. With no log folder it shows a toast and returns false.
     * Several text files go into one chooser intent, and a single file is shared with the MIME
     * type guessed from its name. A folder without text files shares nothing but still returns
     * true, while a null chooser intent from FileShareHelper returns false without starting
     * anything.
     */
    private boolean shareLogFiles(Preference preference) {
        File logFolder = FileLogger.getLogFolder(getContext());
        if (logFolder == null) {
            Toast.makeText(getContext(), "There is no log available yet which can be shared.", Toast.LENGTH_LONG).show();
            return false;
        }

        File[] logFiles = logFolder.listFiles(PreferenceFragment::isPlainTextFileForShare);
        // share all files if there are several
        if (logFiles.length > 1) {
            Intent shareIntent = com.zendelix.showcase.FileShareHelper.createChooserIntent(requireContext(), Arrays.asList(logFiles), getString(R.string.share));
            if (shareIntent == null) return false;
            startActivity(shareIntent);
        }
        // share the single file otherwise
        else if (logFiles.length == 1) {
            final String mimeType = URLConnection.guessContentTypeFromName(logFiles[0].getName());
            Intent shareIntent = com.zendelix.showcase.FileShareHelper.createChooserIntent(requireContext(), logFiles[0], mimeType, getString(R.string.share));
            if (shareIntent == null) return false;
            startActivity(shareIntent);
        }

        return true;
    }

    /**
     * File filter for deleteLogFiles, applying the same text/plain name test as
     * isPlainTextFileForShare.
     */
    public static boolean isPlainTextFileForDelete(File file){
        return "text/plain".equals(URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * Deletes the text log files, then tries to delete the log folder itself. Returns true
     * whenever the folder could be listed, even if single deletions failed, and false when there
     * is no folder or it cannot be listed.
     */
    private boolean deleteLogFiles(Preference preference) {
        File logFolder = FileLogger.getLogFolder(requireContext());

        boolean foundLogs = false;
        if (logFolder != null) {
            File[] logFiles = logFolder.listFiles(PreferenceFragment::isPlainTextFileForDelete);
            if (logFiles != null) {
                for (File file : logFiles) {
                    file.delete();
                }
                // File.delete removes a directory only when it is empty, so any non-text file left
                // in the folder keeps it in place and suppresses the success toast.
                boolean deleted = logFolder.delete();
                if (deleted) {
                    Toast.makeText(getContext(), "Logfiles deleted successfully.", Toast.LENGTH_LONG).show();
                }
                foundLogs = true;
            }
        }
        return foundLogs;
    }

    /**
     * Change listener bound through bindSummaryListener, so it also runs once with the stored path
     * while the screen is set up. The path goes to FileSource.setResourcesCachePath and true is
     * returned at once, so the list stores the new value before the callback reports success or
     * failure.
     */
    private boolean onOfflineDirectoryChanged(@NonNull ListPreference offlineDirectoryPreference, Preference preference, Object newValue) {
        FileSource.setResourcesCachePath(newValue.toString(), new FileSource.ResourcesCachePathChangeCallback() {
            @Override
            public void onError(@NonNull String message) {
                // The callback can arrive after the fragment has detached; without a context the
                // rollback is skipped.
                Context context = getContext();
                if (context == null) return;

                DeveloperSettings config = OAApplication.getDeveloperSettings(context);
                if (config != null && config.isDeveloperModeEnabled()) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

                // Rolls the list selection back to the cache path FileSource reports, so a
                // rejected path does not stay selected.
                offlineDirectoryPreference.setValue(FileSource.getResourcesCachePath(context));
            }

            @Override
            public void onSuccess(@NonNull String absolutePath) {
                // ignore
            }
        });

        return true;
    }

    /**
     * Broadcast receiver for PackDatabaseService that follows the fragment's lifecycleOwner: it
     * listens only between ON_RESUME and ON_PAUSE and mirrors the service state in the progress
     * snackbar.
     */
    public class PackDatabaseObserver extends PackDatabaseReceiver implements LifecycleObserver {
        @Override
        public void onStarted() {
            updateCacheProgress(PreferenceFragment.this, true);
        }

        /**
         * The snackbar is hidden before the context check, so it disappears even when the toast is
         * skipped. A null error shows the cache-cleared text; any other value shows the generic
         * error text.
         */
        @Override
        public void onFinished(String error) {
            updateCacheProgress(PreferenceFragment.this, false);
            Context context = getContext();
            if (context == null) return;
            Toast.makeText(
                    context,
                    getString(error == null ? R.string.cache_setting_cleared : R.string.unknown_error),
                    Toast.LENGTH_LONG).show();
        }

        /**
         * Runs on every resume. The service may have started or finished while the screen was
         * paused, so the snackbar is first set from PackDatabaseService.isServiceRunning() and
         * only then is the receiver registered again.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void registerBroadcastReceiver() {
            updateCacheProgress(PreferenceFragment.this, PackDatabaseService.isServiceRunning());
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this, PackDatabaseReceiver.createIntentFilter());
        }

        /**
         * Paired with the ON_RESUME registration, so each resume and pause registers and
         * unregisters the receiver once.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void unregisterBroadcastReceiver() {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this);
        }
    }

    /**
     * Opens the system app-details page for this package, where permissions can be changed.
     * Without an activity nothing opens. Returns false in both cases.
     */
    private boolean openAppPermissionSettings(Preference preference) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        if (getActivity() != null) {
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            requireContext().startActivity(intent);
        }
        return false;
    }

    /**
     * Copies the switch value into the SYNC_IMAGES_WITH_MOBILE_DATA sync setting and returns true,
     * so the switch also keeps the value in its own preference.
     */
    private boolean onMobileDataSyncChanged(Preference preference, Object newValue) {
        boolean synced = (boolean) newValue;
        RepositoryManager.instance(getContext()).set(BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, synced);
        return true;
    }

    /**
     * Shows VersionInfo.getDetails in a cancelable dialog under the tag
     * "version_info_dialog_fragment"; the negative button carries the copy-to-clipboard label.
     */
    private boolean showVersionInfo(Preference preference) {
        AlertDialogFragment dialog = AlertDialogFragment
                .builder()
                .cancelable(true)
                .title(getString(R.string.version_info))
                .message(VersionInfo.getDetails(requireContext()))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.action_copy_to_clipboard)).build();

        showDialog(dialog, "version_info_dialog_fragment");
        return true;
    }

    /**
     * Shows the license notices from the app's raw notices resource as a child dialog tagged with
     * the preference key.
     */
    private boolean showLicenses(Preference preference) {
        new LicensesDialogFragment.Builder(requireContext())
                .setNotices(de.alpstein.alpregio.Schwarzwald.R.raw.notices)
                .build()
                .show(getChildFragmentManager(), preference.getKey());
        return true;
    }

    /**
     * Resets the stores that record already-shown hints, dialogs, infos and tips, using the
     * application context, then confirms with a short toast. Returns false early when there is no
     * activity or application context, and also returns false after the reset.
     */
    private boolean resetDialogs(Preference preference) {
        if (getActivity() == null || getActivity().getApplicationContext() == null) return false;

        new ShownHintsStore(getActivity().getApplicationContext()).reset();
        new ShownDialogsStore(getActivity().getApplicationContext()).reset();
        new ShownInfosStore(getActivity().getApplicationContext()).reset();
        new ShownTipsStore(getActivity().getApplicationContext()).reset();

        Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Shows only the resync confirmation, tagged "reset_sync", and only when an activity with an
     * application context exists; returns false either way.
     */
    private boolean confirmResync(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            AlertDialogFragment dialog = AlertDialogFragment
                    .builder()
                    .cancelable(true)
                    .title(getString(R.string.reset))
                    .message(getString(R.string.dialog_resync))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel)).build();
            showDialog(dialog, "reset_sync");
        }
        return false;
    }

    /**
     * Stores the switch value as WRITE_SYNC_LOG_TO_FILE. deleteSyncLogFiles reads the same setting
     * in onDestroy to decide whether the sync log files are removed.
     */
    private boolean onSyncLogToFileChanged(Preference preference, Object newValue) {
        boolean logSync = (boolean) newValue;
        RepositoryManager.instance(getContext()).set(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, logSync);
        return true;
    }

    /**
     * Collects and shares the sync log files. The sync logger is either a StackedLogger, whose
     * FileLogger children each add one file, or a single FileLogger; a single file is shared with
     * its guessed MIME type, several go through one chooser, and false is returned when nothing is
     * shared.
     */
    private boolean shareSyncLog(Preference preference) {
        List<File> files = new ArrayList<>();
        // Collect the log files of the StackedLogger's file loggers...
        Logger syncLogger = RepositoryManager.instance(getContext()).getSyncLogger();
        if (syncLogger instanceof StackedLogger) {
            List<Logger> loggers = ((StackedLogger) syncLogger).getLoggers();
            for (Logger childLogger : loggers) {
                if (childLogger instanceof FileLogger) {
                    File logFile = FileLogger.getLogFile(requireContext(), ((FileLogger) childLogger).getLogFileName());
                    if (logFile != null) {
                        files.add(logFile);
                    }
                }
            }
        }
        // ...or the log file of the direct FileLogger.
        else if (syncLogger instanceof FileLogger) {
            File logFile = FileLogger.getLogFile(requireContext(), ((FileLogger) syncLogger).getLogFileName());
            if (logFile != null) {
                files.add(logFile);
            }
        }
        // Reached for any other logger type, or when getLogFile returned null for every
        // FileLogger.
        if (files.isEmpty()) {
            Toast.makeText(getContext(), "There is no sync log available yet. Please start syncing...", Toast.LENGTH_LONG).show();
            return false;
        }

        // share all files if there are several
        if (files.size() > 1) {
            Intent shareIntent = com.zendelix.showcase.FileShareHelper.createChooserIntent(requireContext(), files, getString(R.string.share));
            if (shareIntent == null) return false;
            startActivity(shareIntent);
        }
        // share the single file otherwise
        else {
            File file = files.get(0);
            final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            Intent shareIntent = com.zendelix.showcase.FileShareHelper.createChooserIntent(requireContext(), file, mimeType, getString(R.string.share));
            if (shareIntent == null) return false;
            startActivity(shareIntent);
        }

        return true;
    }

    /**
     * FilenameFilter for track files, testing a case-sensitive ".csv" suffix: "a.csv" matches and
     * "a.CSV" does not.
     */
    public static boolean isCsvFile(File dir, String fileName){
        return fileName.endsWith(".csv");
    }

    /**
     * Lists the CSV files in the "tracks" folder of the app's external files directory and shows
     * their names in a cancelable multi-choice dialog tagged "gps_recording_entries". A missing
     * folder or a folder with no CSV files gives a toast and false; a folder that cannot be listed
     * returns false without a toast.
     */
    private boolean shareGpsRecordings(Preference preference) {
        File baseFolder = requireContext().getExternalFilesDir(null);
        File trackFolder = new File(baseFolder, "tracks");

        if (trackFolder.exists()) {
            File[] trackFiles = trackFolder.listFiles(PreferenceFragment::isCsvFile);

            // File.listFiles returns null when the folder cannot be read.
            if (trackFiles == null) return false;

            List<String> trackFileNames = new ArrayList<>();

            for (File trackFile : trackFiles) {
                trackFileNames.add(trackFile.getName());
            }

            if (trackFileNames.size() > 0) {
                // New array of false values, one per file name, so every entry starts unselected.
                boolean[] checkedItems = new boolean[trackFileNames.size()];

                AlertDialogFragment dialog = AlertDialogFragment
                        .builder()
                        .cancelable(true)
                        .title("CSV files")
                        .multiChoiceItems(trackFileNames, checkedItems)
                        .message("Recorded CSV Log files")
                        .positiveButton(getString(R.string.export_pois))
                        .build();

                showDialog(dialog, "gps_recording_entries");
                return true;
            } else {
                Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Writes the token into both the summary and the text of the preference; with a null token the
     * summary is "-" and the text is a placeholder. The Unit return type lets it serve as the
     * Kotlin callback of the A/B testing token request.
     */
    public static Unit applyTokenToPreference(EditTextPreference editTextPref, String token) {
        if (token != null) {
            editTextPref.setSummary(token);
            editTextPref.setText(token);
        } else {
            editTextPref.setSummary("-");
            editTextPref.setText("No token available");
        }
        return null;
    }

    /**
     * Same display rule as applyTokenToPreference, as a void method for the push token callback.
     */
    public static void setTokenPreferenceValue(EditTextPreference editTextPref, String token) {
        if (token != null) {
            editTextPref.setSummary(token);
            editTextPref.setText(token);
        } else {
            editTextPref.setSummary("-");
            editTextPref.setText("No token available");
        }
    }


    //region App settings

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference tree for rootKey, so only that part of the XML exists; this is
        // why every lookup below is null-checked before a listener is attached.
        setPreferencesFromResource(de.alpstein.alpregio.Schwarzwald.R.xml.preferences, rootKey);

        // The account category exists only in some layouts; onChanged handles its absence with a
        // separate branch.
        PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        // Hide extra preferences until we know if we're logged in or not
        if (accountCategory != null) {
            // All account entries start hidden; onChanged makes the matching subset visible once
            // the user LiveData emits.
            for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                Preference pref = accountCategory.getPreference(i);
                pref.setVisible(false);
            }
            // With buddy beacon disabled by resource, the entry is removed rather than hidden, so
            // the visibility loops in onChanged cannot show it again and its later lookup returns
            // null.
            if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                accountCategory.removePreference(getPreferenceScreen().findPreference(getString(R.string.preference_key_app_buddybeacon_screen)));
            }
        }

        // The listener only schedules updateSaveImagesHint after a change.
        Preference imagesStoragePreference = getPreferenceManager().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage));
        if (imagesStoragePreference != null) {
            imagesStoragePreference.setOnPreferenceChangeListener((preference, newValue) -> onSaveImagesChanged(preference, newValue));
        }
        // Sets the hint for the current setting now, since the listener reacts only to later
        // changes.
        updateSaveImagesHint();

        Preference mobileData = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (mobileData != null) {
            mobileData.setOnPreferenceChangeListener(this::onMobileDataSyncChanged);
        }

        Preference dialogs = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (dialogs != null) {
            dialogs.setOnPreferenceClickListener(this::resetDialogs);
        }

        Preference resync = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (resync != null) {
            resync.setOnPreferenceClickListener(this::confirmResync);
        }

        Preference clearCacheButton = findPreference(getString(R.string.preference_key_app_storage_clear_map_cache));
        if (clearCacheButton != null) {
            clearCacheButton.setOnPreferenceClickListener(this::onClearMapCacheClicked);
        }

        SwitchPreference activateSyncDebugPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_app_general_activate_sync_debug));
        Preference syncLogPreference = findPreference(getString(R.string.preference_key_app_general_show_sync_debug));
        if (activateSyncDebugPreference != null) {
            // With the switch off, the switch and the share entry are both hidden; this happens
            // only when the share entry exists.
            if (!activateSyncDebugPreference.isChecked() && syncLogPreference != null) {
                activateSyncDebugPreference.setVisible(false);
                syncLogPreference.setVisible(false);
            }
            activateSyncDebugPreference.setOnPreferenceChangeListener((preference, newValue) -> onSyncLogToFileChanged(preference, newValue));
        }
        if (syncLogPreference != null) {
            syncLogPreference.setOnPreferenceClickListener(this::shareSyncLog);
        }

        SwitchPreference useGpsLogPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_app_tracking_gps_debugging_enabled));
        Preference gpsRecordingPreference = findPreference(getString(R.string.preference_key_app_tracking_recorded_gps_csv));
        if (useGpsLogPreference != null) {
            boolean value = useGpsLogPreference.isChecked();
            // With GPS debugging off, the whole parent group is hidden when one exists; otherwise
            // the switch and the recordings entry are hidden one by one.
            if (!value) {
                Preference parentPreference = useGpsLogPreference.getParent();
                if (parentPreference != null) {
                    parentPreference.setVisible(value);
                } else {
                    useGpsLogPreference.setVisible(value);
                    if (gpsRecordingPreference != null) {
                        gpsRecordingPreference.setVisible(value);
                    }
                }
            }
        }
        if (gpsRecordingPreference != null) {
            gpsRecordingPreference.setOnPreferenceClickListener(this::shareGpsRecordings);
        }

        Preference offlineContentPreference = findPreference(getString(R.string.preference_key_app_storage_offline_content));
        if (offlineContentPreference != null) {
            offlineContentPreference.setOnPreferenceClickListener(this::onOfflineContentClicked);
        }

        Preference offlineMapsPreference = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
        if (offlineMapsPreference != null) {
            offlineMapsPreference.setOnPreferenceClickListener(this::onOfflineMapsClicked);
        }


        // Visible only when developer settings exist and developer mode is on.
        Preference developerScreen = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        if (developerScreen != null) {
            DeveloperSettings config = OAApplication.getDeveloperSettings(getContext());
            developerScreen.setVisible(config != null && config.isDeveloperModeEnabled());
        }

        Preference showDeviceStatisticsPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_show_device_statistics));
        if (showDeviceStatisticsPreference != null) {
            showDeviceStatisticsPreference.setOnPreferenceClickListener(this::showDeviceStatistics);
        }

        CheckBoxPreference developerLogSwitch = (CheckBoxPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_write_log));
        ListPreference developerLogPriority = (ListPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_log_priority));
        Preference developerSendLog = getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_send_log));

        if (developerLogSwitch != null) {
            // The first enabled state comes from the app-wide write-log setting, which the
            // checkbox sets. Later toggles use the new checkbox value.
            boolean writeLog = DeveloperSettings.isLogWritingEnabled();
            if (developerLogPriority != null) {
                developerLogPriority.setEnabled(writeLog);
            }
            if (developerSendLog != null) {
                developerSendLog.setEnabled(writeLog);
            }
            developerLogSwitch.setOnPreferenceChangeListener((preference, newValue) ->
                    updateDeveloperLogPreferences(developerLogPriority, developerSendLog, preference, newValue));
        }

        // Developer: configure log.
        if (developerLogPriority != null) {
            // The summary shows the selected priority's entry label, now and after each change.
            bindPreferenceSummary(developerLogPriority);
        }

        // The delete-log entry is wired only when the send-log entry exists.
        if (developerSendLog != null) {
            developerSendLog.setOnPreferenceClickListener(this::shareLogFiles);
            Preference deleteLog = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_delete_log));
            if (deleteLog != null) {
                deleteLog.setOnPreferenceClickListener(this::deleteLogFiles);
            }
        }

        //Split Screen configuration.
        boolean useSplitScreen = getResources().getBoolean(de.alpstein.alpregio.Schwarzwald.R.bool.use_split_screen);
        // Only the option that would change the current behaviour is shown: with split screen in
        // use the force option is hidden, without it the suppress option is hidden.
        Preference forceSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
        if (forceSplitScreen != null)
            if (useSplitScreen) forceSplitScreen.setVisible(false);

        Preference suppressSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
        if (suppressSplitScreen != null)
            if (!useSplitScreen) suppressSplitScreen.setVisible(false);


        //Offline directory configure.
        ListPreference offlineDirectoryPreference = (ListPreference) findPreference(getString(R.string.preference_key_app_developer_offline_directory));
        if (offlineDirectoryPreference != null) {
            // Starts as the active cache path; bindSummaryListener below replaces it with the
            // matching entry label.
            offlineDirectoryPreference.setSummary(FileSource.getResourcesCachePath(requireContext()));
            // LinkedHashMap keeps insertion order, so the internal directory comes first and the
            // external ones follow in the order the system returns them.
            Map<String, File> filesDir = new LinkedHashMap<>();
            filesDir.put("Internal", requireContext().getFilesDir());
            File[] externalStorage = requireContext().getExternalFilesDirs(null);
            if (externalStorage != null && externalStorage.length > 0) {
                for (File external : externalStorage) {
                    // The first external directory is added while the map holds one entry and is
                    // labelled "External"; later ones take the current map size, so the second
                    // becomes "External 2" and the third "External 3".
                    filesDir.put(filesDir.size() > 1 ? "External " + filesDir.size() : "External", external);
                }
            }
            List<String> filesDirList = new ArrayList<>();
            List<String> filesDirPathList = new ArrayList<>();
            for (Map.Entry<String, File> entry : filesDir.entrySet()) {
                // getExternalFilesDirs can contain null for unavailable storage; such entries are
                // skipped in both lists at once, so labels and paths stay aligned by index.
                if (entry != null && entry.getValue() != null) {
                    filesDirList.add(entry.getKey().concat(": ").concat(entry.getValue().getAbsolutePath()));
                    filesDirPathList.add(entry.getValue().getAbsolutePath());
                }
            }
            // Entries show "label: path" and values hold the bare path at the same index, so
            // "Internal: P" is stored as P.
            offlineDirectoryPreference.setEntries(filesDirList.toArray(new CharSequence[0]));
            offlineDirectoryPreference.setEntryValues(filesDirPathList.toArray(new CharSequence[0]));
            // bindSummaryListener also invokes the wrapped listener at once with the stored value,
            // so onOfflineDirectoryChanged already runs here with the saved path.
            bindSummaryListener(offlineDirectoryPreference, (preference, newValue) -> onOfflineDirectoryChanged(offlineDirectoryPreference, preference, newValue));
        }

        ListPreference listServerPreference = (ListPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_api_server));
        EditTextPreference customServerPreference = (EditTextPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));
        // Both the server list and the custom hostname entry are required; the hostname summary
        // follows its text through bindPreferenceSummary.
        if (listServerPreference != null && customServerPreference != null) {
            bindPreferenceSummary(customServerPreference);
            setupApiServerPreference(listServerPreference, customServerPreference);
        }

        EditTextPreference apiDebugRequestParameters = (EditTextPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_api_debug_request_parameters));

        ListPreference listNavigationServerPreference = (ListPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_navigation_server));
        EditTextPreference customNavigationServerPreference = (EditTextPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_navigation_server_other_hostname));
        if (listNavigationServerPreference != null && customNavigationServerPreference != null) {
            // This sets an initial summary and a change listener, but
            // setupNavigationServerPreference then replaces both with its own.
            bindPreferenceSummary(listNavigationServerPreference);
            setupNavigationServerPreference(listNavigationServerPreference, customNavigationServerPreference);
        }


        EditTextPreference debugCommandPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
        if (debugCommandPreference != null) {
            setupDebugCommandPreference(debugCommandPreference);
        }

        EditTextPreference pushTokenPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_push_token));
        // Push token and A/B testing token entries are filled only when PushTokenProvider reports
        // push as enabled.
        if (pushTokenPref != null && PushTokenProvider.isEnabled(requireContext())) {
            setupPushToken(pushTokenPref);
        }

        EditTextPreference firebaseAbtestingTokenPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_firebase_ab_testing_token));
        if (firebaseAbtestingTokenPref != null && PushTokenProvider.isEnabled(requireContext())) {
            setupFirebaseAbTestingToken(firebaseAbtestingTokenPref);
        }

        ListPreference customMapViewFps = (ListPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
        if (customMapViewFps != null) {
            bindPreferenceSummary(customMapViewFps);
        }

        ListPreference mapTheme = (ListPreference) getPreferenceScreen()
                        .findPreference(getString(R.string.preference_key_app_developer_map_theme));
        if (mapTheme != null) {
            bindPreferenceSummary(mapTheme);
        }

        Preference permissionPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
        if (permissionPref != null) {
            permissionPref.setOnPreferenceClickListener(this::openAppPermissionSettings);
        }

        Preference version = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
        if (version != null) {
            // The summary shows the short version; a click opens the detailed version dialog.
            version.setSummary(VersionInfo.getShortVersion());
            version.setOnPreferenceClickListener(this::showVersionInfo);
        }

        Preference licenses = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
        if (licenses != null) {
            licenses.setOnPreferenceClickListener(this::showLicenses);
        }
    }


    /**
     * Static entry point used by PackDatabaseObserver; forwards to setCacheProgressVisible on the
     * given fragment.
     */
    public static void updateCacheProgress(@NonNull PreferenceFragment fragment, boolean visible) {
        fragment.setCacheProgressVisible(visible);
    }

    /**
     * Showing creates a snackbar only when none is shown or queued and a view exists, so repeated
     * start events reuse the current one. Hiding dismisses a visible snackbar and always clears
     * the field, so the next show builds a new one.
     */
    public final void setCacheProgressVisible(boolean visible) {
        if (visible) {
            View view = getView();
            if ((snackbar == null || !snackbar.isShownOrQueued()) && view != null) {
                snackbar = SnackbarFactory.createProgressSnackbar(requireContext(), view, getString(R.string.cache_setting_progress), true, 0);
                snackbar.show();
            }
        } else {
            if (snackbar != null && snackbar.isShownOrQueued()) {
                snackbar.dismiss();
            }
            snackbar = null;
        }
    }

    /**
     * Summary binding with no inner listener: the summary follows the value and every change is
     * accepted.
     */
    public static void bindPreferenceSummary(@NonNull Preference preference) {
        bindSummaryListener(preference, null);
    }

    /**
     * Installs the summary-updating listener, then calls it once with the value stored in the
     * default SharedPreferences, or "" when none is stored. That first call also runs the wrapped
     * listener, so listeners passed here must handle being invoked during setup.
     */
    public static void bindSummaryListener(@NonNull Preference preference,
                                           @Nullable Preference.OnPreferenceChangeListener listener) {
        Preference.OnPreferenceChangeListener summaryListener = wrapWithSummaryUpdate(listener);
        preference.setOnPreferenceChangeListener(summaryListener);

        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        summaryListener
                .onPreferenceChange(preference, prefs.getString(preference.getKey(), ""));
    }

    /**
     * Returns a listener that passes every change to notifyAndUpdateSummary together with the
     * given inner listener, which may be null.
     */
    public static Preference.OnPreferenceChangeListener wrapWithSummaryUpdate(@Nullable Preference.OnPreferenceChangeListener listener) {
        return (preference, newValue) ->
                notifyAndUpdateSummary(listener, preference, newValue);
    }

    /**
     * A false result from the inner listener returns false before the summary is touched.
     * Otherwise a ListPreference shows the entry label for the value, or no summary when the value
     * is not among its entry values, and any other preference shows the value as text. With values
     * ["a","b"] and entries ["Alpha","Beta"], "b" gives "Beta".
     */
    public static boolean notifyAndUpdateSummary(@Nullable Preference.OnPreferenceChangeListener listener,
                                                 @NonNull Preference preference,
                                                 @NonNull Object newValue) {
        if (listener != null) {
            if (!listener.onPreferenceChange(preference, newValue)) {
                // Leave preference value unchanged if listener says no.
                return false;
            }
        }

        String stringValue = newValue.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
        } else {
            preference.setSummary(stringValue);
        }

        // True lets the preference store the new value.
        return true;
    }

    /**
     * Keys of the screens that observe the user in onActivityCreated; a new set is built on each
     * call.
     */
    public final Set<String> getRootScreenKeys() {
        Set<String> rootScreens = new HashSet<>();
        rootScreens.add(getString(R.string.preference_key_root_screen));
        rootScreens.add(getString(R.string.preference_key_account_membership_screen));
        rootScreens.add(getString(R.string.preference_key_account_change_password));
        rootScreens.add(getString(R.string.preference_key_account_notifications));

        rootScreens.add(getString(R.string.preference_key_app_general_screen));
        rootScreens.add(getString(R.string.preference_key_app_options));
        rootScreens.add(getString(R.string.preference_key_app_developer_mode_screen));
        return rootScreens;
    }

    /**
     * The change listener runs before the new value is stored, so the hint update is posted to the
     * main looper to run after this method has returned true.
     */
    private boolean onSaveImagesChanged(Preference preference, Object newValue) {
        new Handler(Looper.getMainLooper()).post(this::updateSaveImagesHint);
        return true;
    }

    /**
     * Opens the offline storage page for OfflineContent.Type.OOI through the host callbacks;
     * without a host nothing opens.
     */
    private boolean onOfflineContentClicked(Preference preference) {
        openPage(OfflineStorageScreen.newInstance(requireContext(), com.zendelix.showcase.offline.OfflineContent.Type.OOI));
        return true;
    }

    /**
     * Same page as onOfflineContentClicked, for OfflineContent.Type.MAP.
     */
    private boolean onOfflineMapsClicked(Preference preference) {
        openPage(OfflineStorageScreen.newInstance(requireContext(), com.zendelix.showcase.offline.OfflineContent.Type.MAP));
        return true;
    }

    /**
     * Starts PackDatabaseService; progress and result reach the screen through the broadcasts
     * handled by PackDatabaseObserver, not through this method. Returns false.
     */
    private boolean onClearMapCacheClicked(Preference preference) {
        requireActivity().startService(new Intent(requireActivity(), PackDatabaseService.class));
        return false;
    }

    /**
     * Opens a sub-page through the parent's callbacks; does nothing when there is no parent or it
     * has no callbacks.
     */
    public final void openPage(com.zendelix.showcase.framework.ModuleFragment fragment) {
        BaseFragment.Callbacks callbacks = getFragmentCallbacks();
        if (callbacks != null) {
            callbacks.openFragment(fragment, null);
        }
    }

    public final BaseFragment.Callbacks getFragmentCallbacks() {
        // The parent must be a SettingsHost or null. Any other parent type throws
        // ClassCastException here.
        BaseFragment parent = (SettingsHost) getCallbackFragment();
        // Without a parent fragment there are no callbacks, and callers skip their action.
        if (parent != null) {
            return parent.getCallbacks();
        }
        return null;
    }
    //endregion


    //region Account settings

    @Override
    public void onChanged(User user) {
        // The spinner stays on only while a child tagged "logout_fragment" exists, so emissions
        // during a logout do not reveal the list early.
        setLoading(getChildFragmentManager().findFragmentByTag("logout_fragment") != null);
        String signInKey = getString(R.string.preference_key_account_sign_in);
        PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        PreferenceCategory appCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category));
        // Two layouts: with an account category, entries are shown by login state; without one,
        // the sign-in category summary and the sign-out and delete buttons are updated instead.
        if (accountCategory != null) {
            if (user == null) {
                // Logged-out preferences
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    Preference pref = accountCategory.getPreference(i);
                    // Hides every entry except sign-in, which also undoes anything an earlier
                    // logged-in emission made visible.
                    pref.setVisible(pref.getKey().equals(signInKey));
                }
                // The sign-in button is reset to visible and not busy, so it is usable again after
                // any earlier busy state.
                ButtonPreference signInPref = (ButtonPreference) accountCategory.findPreference(getString(R.string.preference_key_account_sign_in));
                signInPref.setVisible(true);
                signInPref.setBusy(false);
                signInPref.setOnButtonClickListener(this::onSignInClicked);

                // While logged out the app-level language entry is used; the logged-in branch
                // hides it in favour of the account-level one.
                Preference languageRegion = appCategory.findPreference(getString(R.string.preference_key_app_language_region));
                if (languageRegion != null) {
                    languageRegion.setOnPreferenceClickListener(this::onLanguageRegionClicked);
                }
            } else {
                // Logged-in preferences
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    Preference pref = accountCategory.getPreference(i);
                    // The inverse rule: everything except sign-in is visible, before single
                    // entries are narrowed below.
                    pref.setVisible(!pref.getKey().equals(signInKey));
                }
                Preference membershipPref = accountCategory.findPreference(getString(R.string.preference_key_account_membership_screen));
                // Membership is shown only where MembershipUtils reports it as available.
                membershipPref.setVisible(MembershipUtils.isMembershipAvailable(requireContext()));
                membershipPref.setOnPreferenceClickListener(this::onMembershipClicked);

                Preference languageRegion = accountCategory.findPreference(getString(R.string.preference_key_account_language_region));
                if (languageRegion != null) {
                    languageRegion.setOnPreferenceClickListener(this::onAccountLanguageClicked);
                }
                // make sure that only 1 'language and region' entry is visible
                appCategory.findPreference(getString(R.string.preference_key_app_language_region)).setVisible(false);

                accountCategory.findPreference(getString(R.string.preference_key_account_notifications))
                        .setOnPreferenceClickListener(this::onNotificationsClicked);

                accountCategory.findPreference(getString(R.string.preference_key_app_privacy_screen))
                        .setOnPreferenceClickListener(this::onPrivacyClicked);

                Preference buddyBeaconPref = accountCategory.findPreference(getString(R.string.preference_key_app_buddybeacon_screen));
                if (buddyBeaconPref != null) {
                    buddyBeaconPref.setOnPreferenceClickListener(this::onBuddyBeaconClicked);
                }

                Preference connectedAccountsPref = accountCategory.findPreference(getString(R.string.preference_key_account_connected_accounts));
                if (connectedAccountsPref != null) {
                    // Connected accounts are listed only when the user has at least one.
                    if (user.getConnectedAccounts().isEmpty()) {
                        connectedAccountsPref.setVisible(false);
                    } else {
                        connectedAccountsPref.setVisible(true);
                        connectedAccountsPref.setOnPreferenceClickListener(this::onConnectedAccountsClicked);
                    }
                }
            }
        } else {
            // Logged in, the summary shows the welcome text, the e-mail and, when non-empty, the
            // member id, one per line.
            MultilinePreferenceCategory signInPreference = (MultilinePreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_sign_in_category));
            if (signInPreference != null) {
                if (user != null) {
                    String infoText = getString(R.string.salutation_welcome) + '\n' + user.getContact().getEmail();
                    // Show member id if available.
                    String memberId = SyncUtils.getBackendId(user);
                    if (memberId != null && !memberId.isEmpty()) {
                        infoText += '\n' + memberId;
                    }
                    signInPreference.setSummary(infoText);
                }

                ButtonPreference signOutPref = (ButtonPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_sign_out));
                if (signOutPref != null) {
                    // Logged in: sign-out is enabled and wired, and delete-profile is wired only
                    // when host callbacks exist.
                    if (user != null) {
                        ButtonPreference deleteProfilePref = (ButtonPreference) findPreference(getString(R.string.preference_key_account_delete));
                        if (deleteProfilePref != null && getFragmentCallbacks() != null) {
                            deleteProfilePref.setEnabled(true);
                            deleteProfilePref.setOnButtonClickListener(this::showDeleteAccountDialog);
                        }
                        signOutPref.setEnabled(true);
                        signOutPref.setBusy(false);
                        signOutPref.setOnButtonClickListener(this::showLogoutDialog);
                    } else if (getFragmentCallbacks() != null) {
                        getFragmentCallbacks().close();
                    } else {
                        signOutPref.setEnabled(false);
                        Preference deleteProfilePref = (ButtonPreference) findPreference(getString(R.string.preference_key_account_delete));
                        if (deleteProfilePref != null) {
                            deleteProfilePref.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Owner used for the user observer and PackDatabaseObserver; it is replaced after each
     * onDestroyView, so callers fetch it again instead of keeping it.
     */
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    // LifecycleOwner whose events are driven by this fragment's own callbacks
    public static class ViewLifecycleOwner implements LifecycleOwner {
        /**
         * Starts in the INITIALIZED state; only the fragment's own callbacks move it forward.
         */
        public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

    /**
     * Replaced by a new owner in onDestroyView, so observers on the old view's owner end with its
     * ON_DESTROY and the next view starts from INITIALIZED.
     */
    public ViewLifecycleOwner lifecycleOwner = new ViewLifecycleOwner();

    private boolean onBuddyBeaconClicked(Preference preference) {
        openPage(BuddyBeaconScreen.newInstance());
        return true;
    }

    private boolean onConnectedAccountsClicked(Preference preference) {
        openPage(ConnectedAccountsScreen.newInstance());
        return true;
    }

    private boolean onLanguageRegionClicked(Preference preference) {
        openPage(LanguageRegionScreen.newInstance());
        return true;
    }

    /**
     * Opens MembershipScreen through the host callbacks and returns false.
     */
    private boolean onMembershipClicked(Preference preference) {
        openPage(MembershipScreen.newInstance());
        return false;
    }

    private boolean onAccountLanguageClicked(Preference preference) {
        openPage(LanguageRegionScreen.newInstance());
        return true;
    }

    private boolean onNotificationsClicked(Preference preference) {
        openPage(NotificationsScreen.newInstance());
        return true;
    }

    private boolean onPrivacyClicked(Preference preference) {
        openPage(PrivacyScreen.newInstance());
        return true;
    }

    /**
     * Shows login through LoginNavigation with the parent as host and LoginOrigin.COMMUNITY;
     * without a parent the click does nothing.
     */
    private void onSignInClicked(View view) {
        SettingsHost parent = (SettingsHost) getCallbackFragment();
        if (parent != null) {
            LoginNavigation.showLogin(parent, false, LoginOrigin.COMMUNITY);
        }
    }
    //endregion

    public final void showDialog(AlertDialogFragment dialog, String tag) {
        // Dialogs are shown by the parent host; without a parent the dialog is dropped.
        BaseFragment parent = (SettingsHost) getCallbackFragment();
        if (parent != null) {
            parent.showDialog(dialog, tag);
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs before super.onDestroy, while the context can still be obtained, since both
        // helpers call requireContext.
        deleteSyncLogFiles();
        deleteGpsTrackFiles();
        super.onDestroy();
    }

    /**
     * Deletes the sync log files only when WRITE_SYNC_LOG_TO_FILE is off, walking the same logger
     * shapes as shareSyncLog: FileLogger children of a StackedLogger, or a single FileLogger.
     */
    public final void deleteSyncLogFiles() {
        boolean saveLogToFile = RepositoryManager.instance(requireContext()).get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE);
        if (!saveLogToFile) {
            // Get the StackedLogger instance if possible...
            Logger syncLogger = RepositoryManager.instance(requireContext()).getSyncLogger();
            if (syncLogger instanceof StackedLogger) {
                List<Logger> loggers = ((StackedLogger) syncLogger).getLoggers();
                for (Logger childLogger : loggers) {
                    if (childLogger instanceof FileLogger) {
                        File logFile = FileLogger.getLogFile(requireContext(), ((FileLogger) childLogger).getLogFileName());
                        if (logFile != null && logFile.exists()) {
                            logFile.delete();
                        }
                    }
                }
            }
            // ...or get the direct FileLogger if possible.
            else if (syncLogger instanceof FileLogger) {
                File logFile = FileLogger.getLogFile(requireContext(), ((FileLogger) syncLogger).getLogFileName());
                if (logFile != null && logFile.exists()) {
                    logFile.delete();
                }
            }
        }
    }

    /**
     * With the GPS debugging switch present and off, deletes every file in the "tracks" folder,
     * not only the CSV files that shareGpsRecordings lists. When the switch is absent from the
     * current tree, nothing is deleted.
     */
    public final void deleteGpsTrackFiles() {
        SwitchPreference gpsDebugActive = (SwitchPreference) findPreference(getString(R.string.preference_key_app_tracking_gps_debugging_enabled));
        if (gpsDebugActive != null && !gpsDebugActive.isChecked()) {
            File baseFolder = requireContext().getExternalFilesDir(null);
            File trackFolder = new File(baseFolder, "tracks");
            if (trackFolder.exists()) {
                File[] trackFiles = trackFolder.listFiles();
                if (trackFiles == null) return;
                for (File f : trackFiles) {
                    f.delete();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so every lookup for this fragment returns the same view model
        // instance.
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);

        // The profile-deletion result is registered on the parent's result API; without a parent
        // the fragment does not react to it.
        if (getParentFragment() != null) {
            androidx.fragment.app.FragmentKt.setFragmentResultListener(
                    getParentFragment(),
                    "profile_deletion_module_fragment_profile_deleted",
                    this::onProfileDeletedResult);
        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only root screens observe the user; sub-screens built from the same XML skip it. The
        // spinner stays on until onChanged decides.
        if (getRootScreenKeys().contains(getPreferenceScreen().getKey())) {
            setLoading(true);
            // Observing with getLifecycleOwner() instead of the fragment ties delivery to the
            // custom owner, which stops it at ON_STOP and ends it at onDestroyView.
            viewModel.getUser()
                    .observe(getLifecycleOwner(), this);
        }

        // Only the storage screen tracks map-cache clearing.
        if (getString(R.string.preference_key_app_storage_screen).equals(getPreferenceScreen().getKey())) {
            getLifecycleOwner().getLifecycle().addObserver(packDatabaseObserver);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // super creates the preference list, which getListView() below depends on.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout parent = new FrameLayout(requireContext());
        parent.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the list, so it draws on top, centered in the frame.
        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        parent.addView(loadingView, params);

        // disable several (item) animations of the recyclerview
        if (getListView().getItemAnimator() != null) {
            // Zero durations make the visibility changes from onChanged take effect at once
            // instead of animating rows.
            getListView().getItemAnimator().setAddDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
            getListView().getItemAnimator().setChangeDuration(0);
        }

        return parent;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ON_CREATE is sent once the view exists, so the owner's lifetime matches the view's.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroyView() {
        // ON_DESTROY is sent before super so observers detach while the view is still present; the
        // owner is then replaced for the next view.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        lifecycleOwner = new ViewLifecycleOwner();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events that raise the state are sent after the matching super call, and ON_PAUSE and
        // ON_STOP before it, so the owner's state does not run ahead of the fragment's.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Sent before super.onPause, so PackDatabaseObserver unregisters while the fragment is
        // still resumed.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    /**
     * Host lookups in showDialog, openPage, getFragmentCallbacks and onSignInClicked all go
     * through this method, which returns the parent fragment.
     */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }

    /**
     * No-op until onCreateView has created both views. The list is made INVISIBLE, not GONE, so
     * the frame keeps its size while the spinner shows.
     */
    public void setLoading(boolean loading) {
        if (rootView != null && loadingView != null) {
            if (loading) {
                rootView.setVisibility(View.INVISIBLE);
                loadingView.setState(LoadingStateView.State.BUSY);
            } else {
                rootView.setVisibility(View.VISIBLE);
                loadingView.setState(LoadingStateView.State.IDLE);
            }
        }
    }

    //region Notice
    public final void updateSaveImagesHint() {
        // The hint puts the gallery storage path into the localized text; with no storage
        // directory the summary is emptied.
        Preference saveImagesHint = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
        if (saveImagesHint != null) {
            File galleryRoot = ImageGalleryFiles.getStorageDirectory(this, false);
            String hint = galleryRoot != null
                    ? TextFormatter.from(requireContext(), R.string.settings_save_photo_android_hint).arg(galleryRoot.getPath()).format() : "";
            saveImagesHint.setSummary(hint);
        }
    }

    //endregion

    //region developer settings


    public final void setupApiServerPreference(@NonNull ListPreference listPreference,
                                               @NonNull EditTextPreference customApiUrlPreference) {
        // With no shared configuration, the production server is taken as the active one.
        Configuration configuration = OA.getSharedConfiguration();
        Configuration.ApiServer apiServer = configuration != null ? configuration.getApiServer() : Configuration.ApiServer.production();

        String defaultServer = getString(R.string.preference_value_app_developer_api_server_default);
        String productionServer = getString(R.string.preference_value_app_developer_api_server_production);
        String stagingServer = getString(R.string.preference_value_app_developer_api_server_approval);
        String developmentSite = getString(R.string.preference_value_app_developer_api_server_development);
        String otherServer = getString(R.string.preference_value_app_developer_api_server_other);


        // Hint for the "default" choice names the active server: production unless the
        // configuration reports staging, development or another server.
        String defaultServerHint = productionServer;
        if (!apiServer.isProduction()) {
            if (apiServer.isApproval()) {
                defaultServerHint = stagingServer;
            } else if (apiServer.isDevelopment()) {
                defaultServerHint = developmentSite;
            } else {
                defaultServerHint = otherServer;
            }
        }

        final SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Summary and enable state follow the stored list value. Default shows "<default>
        // (<hint>)" with the active server's URL, so values "default" and "production" give
        // "default (production)". Staging and development show their fixed URLs, other shows the
        // stored custom hostname, and any unknown value falls back to the production URL.
        if (listPreference.getValue().equals(defaultServer)) {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(apiServer.getValue());
            listPreference.setSummary(defaultServer.concat(" (").concat(defaultServerHint).concat(")"));
        } else if (listPreference.getValue().equals(stagingServer)) {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(Configuration.ApiServer.approval().getValue());
            listPreference.setSummary(listPreference.getValue());
        } else if (listPreference.getValue().equals(developmentSite)) {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(Configuration.ApiServer.development().getValue());
            listPreference.setSummary(listPreference.getValue());
        } else if (listPreference.getValue().equals(otherServer)) {
            // Editing the custom hostname follows developer mode; with no developer settings the
            // enabled state is left as it is.
            DeveloperSettings config = OAApplication.getDeveloperSettings(getContext());
            if (config != null) {
                customApiUrlPreference.setEnabled(config.isDeveloperModeEnabled());
            }
            customApiUrlPreference.setSummary(pref.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null));
            listPreference.setSummary(listPreference.getValue());
        } else {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(Configuration.ApiServer.production().getValue());
            listPreference.setSummary(listPreference.getValue());
        }

        // Effectively final copy of the hint for the lambda.
        final String serverHint = defaultServerHint;
        // Set the change listener for this preference
        listPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    onApiServerChangeRequested(listPreference, defaultServer, customApiUrlPreference, apiServer, serverHint, stagingServer, developmentSite, otherServer, preference, newValue);
                    // Returning false keeps the framework from storing the value;
                    // applyApiServerChange sets it once the login check allows the change.
                    return false;
                }
        );

    }

    public final void setupNavigationServerPreference(@NonNull ListPreference listPreference,
                                                      @NonNull EditTextPreference customNavigationUrlPreference) {

        // Two states only: the custom choice shows the stored custom hostname, and any other value
        // shows the default label on both entries.
        String defaultServer = getString(R.string.preference_value_app_developer_navigation_server_default);
        String otherServer = getString(R.string.preference_value_app_developer_navigation_server_custom);

        String defaultServerHint = defaultServer;

        final SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (listPreference.getValue().equals(otherServer)) {
            customNavigationUrlPreference.setSummary(pref.getString(getString(R.string.preference_key_app_developer_navigation_server_other_hostname), null));
            listPreference.setSummary(listPreference.getValue());
        } else {
            customNavigationUrlPreference.setSummary(defaultServerHint);
            listPreference.setSummary(defaultServerHint);
        }

        // Set the change listener for this preference
        listPreference.setOnPreferenceChangeListener(
                (preference, newValue) ->
                        onNavigationServerChanged(listPreference, otherServer, customNavigationUrlPreference, defaultServerHint, preference, newValue));

    }

    /**
     * Sets the list value itself and returns false, so the framework does not store it a second
     * time. The custom choice shows the hostname entry's current text; any other value shows the
     * default label on both entries.
     */
    public static boolean onNavigationServerChanged(@NonNull ListPreference listPreference,
                                                    @NonNull String otherValue,
                                                    @NonNull EditTextPreference customNavigationUrlPreference,
                                                    @NonNull String defaultServerHint,
                                                    @NonNull Preference preference,
                                                    Object newValue) {
        listPreference.setValue(newValue.toString());
        if (newValue.equals(otherValue)) {
            customNavigationUrlPreference.setSummary(customNavigationUrlPreference.getText());
            listPreference.setSummary(newValue.toString());
        } else {
            customNavigationUrlPreference.setSummary(defaultServerHint);
            listPreference.setSummary(defaultServerHint);
        }
        return false;
    }


    /**
     * Asks asynchronously whether an automatic login is possible and applies the change in the
     * callback; returns false at once so nothing is stored before the check.
     */
    private boolean onApiServerChangeRequested(@NonNull ListPreference itemListPreference,
                                               String defaultServerValue, @NonNull EditTextPreference customApiUrlPreference,
                                               Configuration.ApiServer apiServer, String defaultServerHint, String stagingServer,
                                               String developmentSite, String otherServer, @NonNull Preference preference,
                                               Object newValue) {
        new OAX(getContext()).community().user().canAutoLogin().async(
                isLoggedIn -> {
                    applyApiServerChange(itemListPreference, newValue, defaultServerValue, customApiUrlPreference,
                            apiServer, defaultServerHint, stagingServer, developmentSite, otherServer, isLoggedIn);
                });
        return false;
    }

    private void applyApiServerChange(@NonNull ListPreference listPreference, Object newValue, String defaultServerValue,
                                      @NonNull EditTextPreference customApiUrlPreference, Configuration.ApiServer apiServer,
                                      String defaultServerHint, String stagingServer, String developmentSite,
                                      String otherServer, Boolean isLoggedIn) {
        // Unless R.bool.dms__enabled is set, a logged-in user blocks the switch with a toast and
        // the list keeps its old value. A null result counts as not logged in.
        if (!(getResources().getBoolean(R.bool.dms__enabled)) && isLoggedIn != null && isLoggedIn) {
            Toast.makeText(getContext(), "Error: you must logout from your user-account before changing the server", Toast.LENGTH_LONG).show();
            return;
        }
        // Same summary and enable rules as setupApiServerPreference, except that the custom
        // hostname becomes editable without a developer-mode check.
        listPreference.setValue(newValue.toString());
        if (newValue.equals(defaultServerValue)) {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(apiServer.getValue());
            listPreference.setSummary(newValue.toString().concat(" (").concat(defaultServerHint).concat(")"));
        } else if (newValue.equals(stagingServer)) {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(Configuration.ApiServer.approval().getValue());
            listPreference.setSummary(newValue.toString());
        } else if (newValue.equals(developmentSite)) {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(Configuration.ApiServer.development().getValue());
            listPreference.setSummary(newValue.toString());
        } else if (newValue.equals(otherServer)) {
            customApiUrlPreference.setEnabled(true);
            customApiUrlPreference.setSummary(customApiUrlPreference.getText());
            listPreference.setSummary(newValue.toString());
        } else {
            customApiUrlPreference.setEnabled(false);
            customApiUrlPreference.setSummary(Configuration.ApiServer.production().getValue());
            listPreference.setSummary(newValue.toString());
        }

        // A logged-in user is then logged out through a child LogoutFragment, the same path as
        // after profile deletion, and onChanged keeps the spinner on through its tag check.
        Toast.makeText(getContext(), "Api-Server changed: You should force-restart the application", Toast.LENGTH_LONG).show();
        if (isLoggedIn != null && isLoggedIn) {
            // Log out the current user
            setLoading(true);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(LogoutFragment.newInstance(), "logout_fragment")
                    .commit();
        }
    }

    public final void setupDebugCommandPreference(@NonNull EditTextPreference debugCommandPreference) {
        debugCommandPreference.setOnPreferenceChangeListener((preference, newValue) -> onDebugCommandEntered(preference, newValue));
    }

    /**
     * Handles debug-commands
     * <p>
     * #Chuck#Crash -> forces a crash
     * #Chuck#DumpSession -> copies the current session to the clipboard
     */
    private boolean onDebugCommandEntered(@NonNull Preference preference, Object newValue) {
        if (newValue instanceof String) {
            switch ((String) newValue) {
                case "#Chuck#Crash":
                    DebugCrash.crash();
                    break;
                case "#Chuck#DumpSession":
                    // Runs an automatic login and copies the resulting session data to the
                    // clipboard when the result arrives.
                    new OAX(getContext()).community().user().autoLogin()
                            .async(loginResult -> copySessionToClipboard(loginResult));
                    break;
            }
        }
        // Shown for every entered text, whether or not it matched a command.
        Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();

        // False keeps the entered text from being stored, so the field does not retain commands.
        return false;
    }

    /**
     * Writes one "key=value" line each for token, username, user id, account id and last login
     * when the login succeeded with a session. A failed or null result writes "No valid session",
     * and a success without a session leaves the clipboard unchanged.
     */
    private void copySessionToClipboard(@Nullable LoginResult loginResult) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;

        ClipData clip = null;
        if (loginResult != null && loginResult.isSuccess()) {
            Session session = loginResult.getSession();
            if (session != null) {
                String sessionString = "token=" + session.getToken() + "\n" +
                        "username=" + session.getUsername() + "\n" +
                        "userId=" + session.getUserId() + "\n" +
                        "accountId=" + session.getAccountId() + "\n" +
                        "lastLogin=" + session.getLastLogin();
                clip = ClipData.newPlainText("Copied Text", sessionString);
            }
        } else {
            clip = ClipData.newPlainText("Copied Text", "No valid session");
        }

        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    public final void setupFirebaseAbTestingToken(@NonNull EditTextPreference abTestingTokenPref) {
        // The token arrives asynchronously; the preference is filled only when the callback runs.
        FirebaseTokenProvider firebaseTokenProvider = FirebaseTokenProvider.Companion.getInstance(requireContext());
        firebaseTokenProvider.requestToken(token -> applyTokenToPreference(abTestingTokenPref, token));
    }


    public final void setupPushToken(@NonNull EditTextPreference pushTokenPref) {
        // Same asynchronous pattern for the push token, shown through setTokenPreferenceValue.
        PushTokenProvider pushTokenProvider = PushTokenProvider.Companion.getInstance(requireContext());
        pushTokenProvider.requestToken(token -> setTokenPreferenceValue(pushTokenPref, token));
    }


    //endregion
}
