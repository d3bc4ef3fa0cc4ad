/*
 * Updates the tracking notification posted under TrackRecorderService.NOTIFICATION_ID from route
 * course events. On each course update one reused builder gets a new title, text and large icon,
 * then is posted again. On route these show the distance and sign for the next UI crossing, and
 * off route they show the distance to the route. When a route ends, with an old route present and
 * no new one, a separately built end notification with proceed and stop actions replaces it under
 * the same id. Both callbacks do nothing while navigation is disabled.
 */
package com.zendelix.showcase.navigation

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zendelix.units.UnitFormatter
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.TrackingController
import com.zendelix.showcase.framework.ThemeHelper
import com.zendelix.showcase.framework.util.BitmapUtils
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/**
 * Shows the navigation progress in the tracking notification
 * while navigation is enabled.
 */
class RouteNotifier(applicationContext: Context) : RouteCourseManager.Listener {

    private val context: Context = applicationContext

    private val notificationManager = NotificationManagerCompat.from(applicationContext)

    /**
     * Shared by every course update, which only overwrite title, text and large icon; the channel,
     * small icon, link intent and pause action set here stay on each progress notification.
     */
    private val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
            applicationContext, applicationContext.getString(R.string.notification_channel_tracking_id)
    )
            .setSmallIcon(de.alpstein.alpregio.Schwarzwald.R.drawable.ic_notification_base)
            .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
            .setContentIntent(PendingIntent.getActivity(applicationContext, 0,
                    IntentFactory.createLinkIntent(applicationContext, "track_recorder"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .addAction(TrackRecorderService.createNotificationAction(applicationContext, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_media_pause,
                    applicationContext.getString(R.string.tourplanner_pause),
                    TrackRecorderService.RecorderAction.PAUSE))

    private val distanceFormatter = UnitFormatter.create(applicationContext)

    /**
     * Only the end of a route is handled; a route starting or one route replacing another changes
     * nothing here.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationAvailability.isNavigationEnabled(context)) {
            return
        }

        if (oldRoute != null && newRoute == null) {
            // Destination tracking is reported only when the context is the Application instance.
            if (destinationReached && context is Application) {
                TrackingController.trackDestinationReached()
            }

            val title = if (destinationReached) {
                context.getString(NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID)
            } else {
                context.getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID)
            }

            // A fresh builder is used, so the end notification carries none of the shared
            // builder's pause action or progress icon, only proceed (RETRIGGER_START) and stop.
            val notification = NotificationCompat.Builder(
                    context, context.getString(R.string.notification_channel_tracking_id))
                    .setSmallIcon(de.alpstein.alpregio.Schwarzwald.R.drawable.ic_notification_base)
                    .setContentTitle(title)
                    .setContentText(context.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            IntentFactory.createLinkIntent(context, "track_recorder"),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    .addAction(TrackRecorderService.createNotificationAction(context, de.alpstein.alpregio.Schwarzwald.R.drawable.ic_notification_base,
                            context.getString(NavigationUtils.PROCEED_TEXT_RES_ID),
                            TrackRecorderService.RecorderAction.RETRIGGER_START))
                    .addAction(TrackRecorderService.createNotificationAction(context, de.alpstein.alpregio.Schwarzwald.R.drawable.oa_icon_stop_white_24dp,
                            context.getString(NavigationUtils.STOP_TEXT_RES_ID),
                            TrackRecorderService.RecorderAction.STOP))

            // Uses the same id as the progress updates, so this replaces the progress
            // notification instead of adding a second one.
            notificationManager.notify(TrackRecorderService.NOTIFICATION_ID, notification.build())
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!NavigationAvailability.isNavigationEnabled(context)) {
            return
        }

        if (routeCourse.onRoute) {
            val crossing = routeCourse.nextCrossing(OutputChannel.UI)
            val sign = crossing?.crossing?.announcement?.sign

            // Without an upcoming UI crossing, the remaining route distance is shown instead.
            val distance = crossing?.distance?.toDouble() ?: routeCourse.remainingDistance

            notificationBuilder.setContentTitle(NavigationUtils.formatDistance(distanceFormatter, distance))
            // With no sign, the text is set to empty so the previous crossing's text does not
            // remain.
            notificationBuilder.setContentText(sign?.text ?: "")

            // A drawable of 0 means the sign has no icon, so the else branch clears the large icon
            // left from an earlier update.
            val drawable = NavigationUtils.drawableForSign(sign)
            if (drawable != 0) {
                var bitmap = BitmapFactory.decodeResource(context.resources, drawable)
                // Flip first, then tint for dark mode, so both can apply to the same sign.
                if (NavigationUtils.shouldFlipSign(sign)) {
                    bitmap = BitmapUtils.flip(bitmap)
                }

                if (ThemeHelper.isDarkMode(context)) {
                    bitmap = BitmapUtils.tint(bitmap, ContextCompat.getColor(context, R.color.oa_white))
                }

                notificationBuilder.setLargeIcon(bitmap)
            } else {
                // The cast selects the Bitmap overload of setLargeIcon for the null argument.
                notificationBuilder.setLargeIcon(null as Bitmap?)
            }
        } else {
            // Off route, the title shows the distance to the route and the icon is replaced by a
            // clear icon.
            notificationBuilder.setContentTitle(
                    NavigationUtils.formatDistance(distanceFormatter, routeCourse.locationMatch.distanceToRoute.toDouble()))
            notificationBuilder.setContentText(
                    context.getString(de.alpstein.alpregio.Schwarzwald.R.string.nav_dashboard_notonroute))

            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources,
                    de.alpstein.alpregio.Schwarzwald.R.drawable.ic_clear_24dp))
        }

        // Each update posts again under the same id, replacing the visible notification instead of
        // adding another.
        notificationManager.notify(TrackRecorderService.NOTIFICATION_ID, notificationBuilder.build())
    }

}
