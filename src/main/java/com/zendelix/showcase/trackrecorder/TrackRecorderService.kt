/*
 * Runs recording as a foreground service driven by intents. An intent without an action but with
 * route JSON posts the tracking notification, parses the route, hands it to navigation and starts
 * collecting. PAUSE, RETRIGGER_START and STOP arrive from the notification's buttons. Locations go
 * from DataCollector to this listener, which feeds them to RouteCourseManager. RouteAnnouncer
 * listens to both, and RouteNotifier to the course manager.
 */
package com.zendelix.showcase.trackrecorder

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.showcase.navigation.NavigationAvailability
import com.zendelix.showcase.navigation.RouteAnnouncer
import com.zendelix.showcase.navigation.RouteNotifier

/**
 * Records and navigates in the foreground: started with a route (GeoJSON in [EXTRA_ROUTE]), it
 * collects the locations and, with navigation access, follows them along the route, and speaks
 * and notifies through RouteAnnouncer and RouteNotifier. Its notification actions pause, start again and stop.
 */
class TrackRecorderService : Service(), DataCollector.Listener {

    /**
     * The constant names double as intent action strings, and onStartCommand matches them by name.
     */
    enum class RecorderAction { PAUSE, RETRIGGER_START, STOP }

    private lateinit var dataCollector: DataCollector
    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var announcer: RouteAnnouncer
    /**
     * The last route from a start intent, kept so that RETRIGGER_START can offer it to navigation
     * again.
     */
    private var route: GeoJsonFeatureCollection? = null

    override fun onCreate() {
        super.onCreate()
        dataCollector = DataCollector(this)
        routeCourseManager = RouteCourseManager()
        announcer = RouteAnnouncer(this).apply { initializeTts() }
        // The listeners are registered in onCreate, before any start command can start collecting.
        dataCollector.addListener(this)
        dataCollector.addListener(announcer)
        routeCourseManager.addListener(announcer)
        routeCourseManager.addListener(RouteNotifier(applicationContext))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An unknown or missing action maps to null and is handled as a start with a route.
        when (intent?.action?.let { action -> RecorderAction.entries.firstOrNull { it.name == action } }) {
            RecorderAction.PAUSE -> dataCollector.pause()
            RecorderAction.RETRIGGER_START -> {
                // Navigation holds no route when navigate skipped it for lack of access, or when
                // none was set, so the stored route is offered again before collecting resumes.
                if (routeCourseManager.route == null) navigate(route)
                dataCollector.start()
            }
            RecorderAction.STOP -> {
                dataCollector.stop()
                // The notification is removed before stopSelf ends the service, and onDestroy then
                // stops the collector and shuts down speech.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            // An intent without an action and without the route extra does nothing.
            null -> intent?.getStringExtra(EXTRA_ROUTE)?.let { json ->
                startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
                    .setSmallIcon(de.alpstein.alpregio.Schwarzwald.R.drawable.ic_notification_base)
                    .setContentTitle(getString(R.string.notification_channel_tracking))
                    .build())
                // The route is stored even when navigation is unavailable and skips it.
                route = GeoJsonFeatureCollection.fromJson(json).also(::navigate)
                dataCollector.start()
            }
        }
        // If the system kills the service, it is not recreated, so recording stays ended until a
        // new start intent arrives.
        return START_NOT_STICKY
    }

    /** Hands [route] to navigation, which only users with navigation access have. */
    private fun navigate(route: GeoJsonFeatureCollection?) {
        // Without navigation access no route is set, but locations are still collected and passed
        // on.
        if (NavigationAvailability.isNavigationEnabled(this)) routeCourseManager.setRoute(route)
    }

    override fun onDestroy() {
        dataCollector.stop()
        announcer.shutdownTts()
        super.onDestroy()
    }

    /**
     * Binding is refused, so the service is controlled through start intents only.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onLocationsUpdated(locations: List<Location>) {
        // Each batch is passed on in list order, one update per location.
        locations.forEach(routeCourseManager::update)
    }

    /**
     * The recorder does not use the remaining listener callbacks.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {}

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {}

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    companion object {
        /** The tracking notification, which navigation updates. */
        const val NOTIFICATION_ID = 10
        const val EXTRA_ROUTE = "route"

        /** A notification button that sends [action] to the recorder. */
        @JvmStatic
        fun createNotificationAction(context: Context, @DrawableRes icon: Int, title: String, action: RecorderAction): NotificationCompat.Action {
            val intent = Intent(context, TrackRecorderService::class.java).setAction(action.name)
            // Each action's ordinal serves as the request code and its name as the intent action,
            // so the three buttons hold distinct PendingIntents.
            val pendingIntent = PendingIntent.getService(context, action.ordinal, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(icon, title, pendingIntent)
        }
    }
}
