/*
 * Reads GPS fixes from the LocationManager once a second on the main looper and passes each one to
 * every listener, both as a one-element list and wrapped in a DataCollectorBundle. Each fix
 * re-arms a 30-second handler timeout, and so does GPS being switched on. When the timeout fires
 * or GPS is switched off, listeners hear that the signal is missing, and the next fix reports it
 * back. start, pause and stop drive the STOPPED/RUNNING/PAUSED state; pause and stop both remove
 * the updates and the pending timeout.
 */
package com.zendelix.datacollector

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects the device's GPS locations and tells its listeners each location, when the GPS signal
 * goes missing (no fix for a while, or GPS switched off) and comes back, and its own state.
 */
class DataCollector(context: Context) : LocationListener {

    /**
     * Callbacks run on the main thread, because the location updates and the timeout handler both
     * use the main looper.
     */
    interface Listener {
        fun onDataUpdated(data: DataCollectorBundle)
        fun onLocationsUpdated(locations: List<Location>)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
        fun onStateChanged(previous: State, current: State)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
    }

    enum class State { STOPPED, RUNNING, PAUSED }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so a listener added during a callback does not disturb the iteration already
     * under way.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * One shared Runnable, so removeCallbacks cancels exactly the pending timeout before it is
     * posted again.
     */
    private val signalTimeout = Runnable { reportSignal(missing = true) }
    /**
     * True from a missing report until the next fix, so a fix reports a regained signal only when
     * one was lost.
     */
    private var signalMissing = false

    var state = State.STOPPED
        private set

    fun addListener(listener: Listener) {
        listeners += listener
    }

    @SuppressLint("MissingPermission") // The recorder is started once the location permission is granted.
    fun start() {
        // A minimum distance of 0 means updates are limited only by time.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_MILLIS, 0f, this, Looper.getMainLooper())
        armSignalTimeout()
        setState(State.RUNNING)
    }

    fun pause() {
        stopUpdates()
        setState(State.PAUSED)
    }

    fun stop() {
        stopUpdates()
        setState(State.STOPPED)
    }

    override fun onLocationChanged(location: Location) {
        if (signalMissing) reportSignal(missing = false)
        // Each fix pushes the deadline back 30 s, so fixes arriving every second keep the timeout
        // from ever firing.
        armSignalTimeout()
        listeners.forEach {
            it.onLocationsUpdated(listOf(location))
            it.onDataUpdated(DataCollectorBundle(location))
        }
    }

    override fun onProviderDisabled(provider: String) {
        // The timeout is cancelled first, so a disabled provider is reported once now and not
        // again 30 s later.
        handler.removeCallbacks(signalTimeout)
        reportSignal(missing = true)
    }

    override fun onProviderEnabled(provider: String) {
        armSignalTimeout()
    }

    private fun stopUpdates() {
        locationManager.removeUpdates(this)
        handler.removeCallbacks(signalTimeout)
    }

    private fun armSignalTimeout() {
        handler.removeCallbacks(signalTimeout)
        handler.postDelayed(signalTimeout, SIGNAL_TIMEOUT_MILLIS)
    }

    private fun reportSignal(missing: Boolean) {
        signalMissing = missing
        // The enabled flag is read anew on each report, so a timeout while GPS is on reports
        // missing with enabled true.
        val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        listeners.forEach { it.onGPSSignalStateChanged(missing, enabled) }
    }

    private fun setState(current: State) {
        val previous = state
        state = current
        // Listeners hear only real changes; stopping a collector that is already stopped tells
        // them nothing.
        if (previous != current) listeners.forEach { it.onStateChanged(previous, current) }
    }

    private companion object {
        const val UPDATE_MILLIS = 1000L
        const val SIGNAL_TIMEOUT_MILLIS = 30_000L
    }
}
