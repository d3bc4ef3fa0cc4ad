/*
 * Clears the map's ambient cache and then packs the offline database as a foreground service,
 * holding a partial wake lock for at most four hours. Each accepted start broadcasts a started
 * action, shows an indeterminate progress notification that opens the downloads preference screen,
 * and chains the two OfflineManager calls. A failure at either step, or the final success, sends
 * one finished broadcast whose extra carries the error message or null, then releases the lock and
 * stops the service. A start request arriving while the lock is held is ignored. A companion flag
 * reports whether an instance exists between onCreate and onDestroy.
 */
package com.zendelix.showcase.offline

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import com.mapbox.mapboxsdk.offline.OfflineManager
import com.zendelix.navigation.R
import com.zendelix.showcase.AppIntents

import java.util.concurrent.TimeUnit

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zendelix.sdk.logging.Logger

class PackDatabaseService : Service() {

    companion object {

        /**
         * Lives only in the process, so it reads false again after the process is recreated.
         */
        private var isRunning = false

        @JvmStatic
        fun isServiceRunning(): Boolean {
            return isRunning
        }

    }

    /**
     * Assigned in onCreate, which runs before onStartCommand, so it is set wherever it is used.
     */
    private lateinit var offlineManager: OfflineManager

    private lateinit var broadcastManager: LocalBroadcastManager

    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Null until the first accepted start, and replaced on each later one.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()

        isRunning = true

        offlineManager = OfflineManager.getInstance(this)
        broadcastManager = LocalBroadcastManager.getInstance(this)

        // The progress stays indeterminate. Request code 1932 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and refreshes its extras.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.cache_setting_title))
            .setContentInfo("")
            .setContentText(getString(R.string.cache_setting_progress))
            .setProgress(100, 0, true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 1932, AppIntents.preferenceScreenIntent(
                        this,
                        getString(R.string.preference_key_app_storage_screen),
                        getString(R.string.my_downloads)
                    ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
    }

    override fun onDestroy() {
        super.onDestroy()

        isRunning = false

        // Checked because the timed acquire may already have expired, and releasing a lock that is
        // not held throws.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Only started, never bound.
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Starting or restarting new database packing
        if (wakeLock?.isHeld == true)
            // Returns without broadcasting, so the job already running continues undisturbed.
            return START_NOT_STICKY

        broadcastManager.sendBroadcast(Intent("com.zendelix.offline.PACK_DATABASE_STARTED"))
        startForeground(9, notificationBuilder.build())

        // If no PowerManager is returned, the work proceeds without a lock. The four-hour timeout
        // releases the lock on its own if the callbacks never arrive.
        wakeLock = (getSystemService(POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PackDatabaseService::class.java.name)
            ?.apply { acquire(TimeUnit.HOURS.toMillis(4)) }

        // Packing runs only after a successful clear, so a clear failure skips it.
        offlineManager.clearAmbientCache(object : OfflineManager.FileSourceCallback {

            override fun onSuccess() {

                offlineManager.packDatabase(object : OfflineManager.FileSourceCallback {

                    override fun onError(message: String) {
                        Logger.error(
                            PackDatabaseService::class.java.name,
                            "Map internal error while packing database: $message"
                        )
                        finishWithError(message)
                    }

                    override fun onSuccess() {
                        // Success is reported through the same path with a null error, so
                        // receivers tell the outcome apart by that extra.
                        finishWithError(null)
                    }

                })

            }

            override fun onError(message: String) {
                Logger.error(
                    PackDatabaseService::class.java.name,
                    "Map internal error while clearing ambient database cache: $message"
                )
                finishWithError(message)
            }

        })

        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /**
     * Each accepted start ends here once, whichever step finishes it.
     */
    private fun finishWithError(error: String?) {
        broadcastManager.sendBroadcast(
            Intent("com.zendelix.offline.PACK_DATABASE_FINISHED").putExtra(
                "pack_database_error", error
            )
        )
        releaseAndStop()
    }

    private fun releaseAndStop() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        // Passing true also removes the progress notification.
        stopForeground(true)
        stopSelf()
    }

}
