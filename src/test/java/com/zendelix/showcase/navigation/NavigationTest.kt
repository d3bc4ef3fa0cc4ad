/*
 * Starts the track recorder service under Robolectric with a three-part GeoJSON route in its start
 * intent, then feeds it simulated GPS locations along and beside that route. The tests read what
 * the service spoke through the shadow TextToSpeech and what its notification shows.
 * startNavigation must run first: it grants permissions, sets the member's paid flag, starts the
 * service and marks the speech engine ready, in that order. A shared time field moves forward with
 * every location, and the main looper is idled by the same amount, so the service's timers and the
 * location times stay in step.
 */
package com.zendelix.showcase.navigation

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.time.Duration
import com.zendelix.forgetLibrarySingletons
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserLiveData
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

// The route runs north from 48.0° N 8.0° E, a point every 0.00045° of latitude (50 m): three
// parts of 200 m, crossings at the starts of the second and the third.
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val app = RuntimeEnvironment.getApplication().also { forgetLibrarySingletons() }
    /**
     * Parts start at points 0, 4 and 8, that is 0, 200 and 400 m. The second and third parts carry
     * crossing announcements in which the service fills in {distance}, and only the third part has
     * an afterCrossing text.
     */
    private val route = """{"type":"FeatureCollection","features":[${part(0)},${part(4,
        """"speech":{"beforeCrossing":"In {distance} turn right","atCrossing":"Turn right now"},"sign":{"text":"Turn right","type":"right"}""")},${part(8,
        """"speech":{"beforeCrossing":"In {distance} keep straight","atCrossing":"Keep straight","afterCrossing":"follow the path"},"sign":{"text":"Straight","type":"straight"}""")}]}"""
    /**
     * Location times start from the real clock and only ever grow, by afterMillis per location.
     */
    private var time = System.currentTimeMillis()

    /**
     * Each part has the five points from to from + 4, so neighbouring parts share an end point.
     * For example, part(4) covers latitudes 48.0018 to 48.0036, with longitude first as GeoJSON
     * requires. A part without an announcement gets empty properties.
     */
    private fun part(from: Int, announcement: String? = null) =
        """{"type":"Feature","geometry":{"type":"LineString","coordinates":[${(from..from + 4).joinToString { "[8.0,${48.0 + it * 0.00045}]" }}]},
            "properties":{${announcement?.let { """"crossing":{"announcement":{$it}}""" } ?: ""}}}"""

    private fun user(paid: Boolean) = ObjectMappers.getSharedValidatingMapper()
        .readValue("""{"id":"1","membership":{"level":1,"isProUser":$paid}}""", User::class.java)

    /** The service as the route's caller starts it, with its speech engine ready. */
    private fun startNavigation(paid: Boolean = true): TextToSpeech {
        // Permissions and the user are set before the service is created, so they are in place
        // when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        UserLiveData.factory.getInstance(app).value = user(paid)
        Robolectric.buildService(TrackRecorderService::class.java, Intent().putExtra(TrackRecorderService.EXTRA_ROUTE, route)).create().startCommand(0, 1)
        // The listener the service registered is called with SUCCESS by hand, so the engine counts
        // as ready before any location arrives.
        return ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    /** A GPS fix at route point [point] (fractions between points), [east] meters beside it. */
    private fun at(point: Double, east: Double = 0.0, bearing: Float? = null, speed: Float? = null, afterMillis: Long = 1000) {
        time += afterMillis
        val fixTime = time
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.0 + point * 0.00045
            longitude = 8.0 + east / 74_400.0
            this.time = fixTime
            bearing?.let { this.bearing = it }
            speed?.let { this.speed = it }
        }
        // The looper is advanced by the same afterMillis before the location is sent, so delayed
        // work in the service sees matching time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis))
        // Elapsed realtime is read after idling, so the location carries the advanced clock.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fixes every 25 m from route point [from] to [to]. */
    private fun walk(from: Double, to: Double) {
        // Steps of half a point are 25 m, and the end is inclusive: walk(0.5, 5.5) sends 11
        // locations.
        generateSequence(from) { it + 0.5 }.takeWhile { it <= to }.forEach { at(it) }
    }

    private val notification: Notification?
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(TrackRecorderService.NOTIFICATION_ID)

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun serviceStartedWithARouteSpeaksAndNotifiesAlongIt() {
        val tts = startNavigation()
        val spoken = mutableListOf<String>()
        // Returns only the phrases spoken since the last call and adds them to spoken, so each
        // assertion sees just the new speech.
        fun heard(): List<String> = shadowOf(tts).spokenTextList.drop(spoken.size).also { spoken += it }

        at(0.0)
        assertEquals(listOf("Let's go!"), heard())
        // At the start the next crossing is at point 4, 200 m ahead, which becomes the title, with
        // the crossing's sign text below it.
        assertEquals("200 m" to "Turn right", notification!!.title() to notification!!.text())
        assertNotNull(notification!!.getLargeIcon())

        walk(0.5, 5.5)
        assertEquals(listOf("In 130 m turn right", "Turn right now", "In 130 m keep straight"), heard())
        walk(6.0, 7.5)
        at(7.6)
        // At the third crossing its atCrossing text is spoken, then and then, then its
        // afterCrossing text.
        assertEquals(listOf("Keep straight", "and then", "follow the path"), heard())

        walk(8.0, 9.0)
        // 60 m east of the route counts as leaving it, and the notification title then shows the
        // distance off the route.
        at(9.0, east = 60.0)
        assertEquals(listOf("You have left the route."), heard())
        assertEquals("60 m" to "Not on the route", notification!!.title() to notification!!.text())
        // Twenty seconds later and 100 m off, the stronger warning is spoken.
        at(9.2, east = 100.0, afterMillis = 20_000)
        assertEquals(listOf("You are far off the route."), heard())

        at(10.0)
        // Right after returning to the route nothing is said, and the real sleep below covers the
        // five-second rule.
        assertEquals(emptyList<String>(), heard())
        Thread.sleep(5_100) // on the route again once matched for five seconds
        at(10.2)
        assertEquals(listOf("You are back on the route."), heard())
        // Going from point 10.5 back to 10.4 while heading south at 2 m/s counts as the wrong way,
        // and heading north again puts the walker back on the route.
        at(10.5, bearing = 180f, speed = 2f)
        at(10.4, bearing = 180f, speed = 2f)
        assertEquals(listOf("You are going the wrong way."), heard())
        at(10.6, bearing = 0f, speed = 2f)
        assertEquals(listOf("You are back on the route."), heard())

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Switching the provider off and on, then sending a location, yields both GPS messages in
        // order.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        at(10.8)
        assertEquals(listOf("GPS is switched off.", "GPS signal found."), heard())

        // Point 12 is the last point of the third part, so reaching it ends the route, and the
        // notification offers two actions.
        walk(11.0, 12.0)
        assertEquals("Destination reached", notification!!.title())
        assertEquals(listOf("Go on", "Stop"), notification!!.actions.map { it.title.toString() })
    }

    @Test
    fun withoutNavigationAccessNothingIsSpokenAndTheNotificationShowsNoProgress() {
        val tts = startNavigation(paid = false)
        at(0.0)
        at(1.0, east = 60.0)
        assertEquals(emptyList<String>(), shadowOf(tts).spokenTextList)
        assertEquals("Track recorder", notification!!.title())
        assertNull(notification!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
