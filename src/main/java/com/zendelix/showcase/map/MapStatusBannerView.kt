/*
 * Shows a one-line banner with the time since the last buddy beacon send, colored by a state
 * derived from that elapsed time and the sending interval. While the view is attached and the
 * beacon is sending or paused, the audio guide is active, or alwaysVisible is set, it listens for
 * beacon-sent callbacks and preference changes. During that time it also repeatedly posts a
 * refresh task on the view's handler. Listed preference changes call refresh, which redraws,
 * retunes the repeat interval, reports to the listener whether there is something to show, and
 * stops tracking once everything is idle. Detaching always stops tracking.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendelix.showcase.audioguide.AudioGuideStatus

import com.zendelix.showcase.buddybeacon.BuddyBeaconFormatter
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager.OnBeaconSentListener
import com.zendelix.showcase.buddybeacon.BuddyBeaconState
import com.zendelix.showcase.buddybeacon.BuddyBeaconStatus

import com.zendelix.navigation.R
import com.zendelix.showcase.OAApplication

import java.util.concurrent.TimeUnit

class MapStatusBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : LinearLayout(context, attrs), OnBeaconSentListener, OnSharedPreferenceChangeListener {

    enum class FeatureStatusType(private val rawValue: Int) {

        SHOW_BUDDY_BEACON_STATUS(
            1
        ),
        SHOW_AUDIO_GUIDE_STATUS(2);

    }

    interface Listener {

        /**
         * Receives true when the beacon is sending or paused or the audio guide is active;
         * alwaysVisible does not count here.
         */
        fun onVisibilityChanged(show: Boolean)

        fun onStatusClicked(currentFeatureStatusType: FeatureStatusType?)

    }

    /**
     * Set only in showBeaconSent, so a click before the first redraw passes null to the listener.
     */
    private var statusType: FeatureStatusType? = null

    var listener: Listener? = null

    private val infoTextView = TextView(context)

    private val beaconStatus = BuddyBeaconStatus(context)

    private val audioGuideStatus = AudioGuideStatus(context)

    /**
     * Starts at 30 s. refresh sets it to 60 s when paused, 30 s when sending without the audio
     * guide, and 20 s when sending with it; any other state keeps the previous value.
     */
    private var refreshIntervalMillis = TimeUnit.SECONDS.toMillis(30)

    private val refreshTask: Runnable = object : Runnable {

        override fun run() {
            // Redraws while the beacon is sending or paused, so the time since the last send
            // counts up. With alwaysVisible it redraws on every run. A paused beacon is shown
            // with time 0.
            if (beaconStatus.isSending() || beaconStatus.isPaused() || alwaysVisible) {
                // A time of 0 makes showBeaconSent use an elapsed value of -1.
                showBeaconSent(if (beaconStatus.isSending()) beaconStatus.lastSentTime() else 0)
            }

            // Reposts itself every time, so the loop only ends when stopTracking removes the
            // callback. The delay is read at each post, so a value changed by refresh applies from
            // the following run.
            handler.postDelayed(this, refreshIntervalMillis)
        }

    }

    /**
     * Show the banner even if the status is neutral.
     */
    private var alwaysVisible = false

    init {

        context.obtainStyledAttributes(attrs, R.styleable.FeatureStatusBannerView).run {
            // The field's current value, false, is the default when the attribute is absent.
            alwaysVisible = getBoolean(R.styleable.FeatureStatusBannerView_alwaysVisible, alwaysVisible)

            recycle()
        }

        infoTextView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        infoTextView.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
        infoTextView.setPadding(2, 2, 2, 2)
        infoTextView.gravity = Gravity.CENTER_HORIZONTAL
        infoTextView.maxLines = 1
        addView(infoTextView)

        // Forwards the last drawn status type, which may be null.
        setOnClickListener { listener?.onStatusClicked(statusType) }
    }

    fun refresh() {
        // Runs the task right away, which also posts another run using the interval as it was
        // before the update below.
        refreshTask.run()

        if (!beaconStatus.isSending() && beaconStatus.isPaused()) {
            // Buddy beacon is paused.
            refreshIntervalMillis = TimeUnit.MINUTES.toMillis(1)
        } else if (beaconStatus.isSending() && !audioGuideStatus.isActive()) {
            // Buddy beacon is running
            refreshIntervalMillis = TimeUnit.SECONDS.toMillis(30)
        } else if (beaconStatus.isSending() && audioGuideStatus.isActive()) {
            refreshIntervalMillis = TimeUnit.SECONDS.toMillis(20)
        }

        listener?.onVisibilityChanged(beaconStatus.isSending() || beaconStatus.isPaused() || audioGuideStatus.isActive())

        // With alwaysVisible set, tracking is never stopped here, so the banner keeps refreshing
        // while idle.
        if (!beaconStatus.isSending() && !beaconStatus.isPaused() && !alwaysVisible && !audioGuideStatus.isActive()) {
            stopTracking()
        }
    }

    /**
     * Listener registration does not depend on attachment. The view's handler is null while
     * detached, so then no refresh is posted.
     */
    fun startTracking() {
        BuddyBeaconManager.getInstance(context).addOnBeaconSentListener(this)
        BuddyBeaconStatus.registerPreferenceListener(context, this)

        if (handler != null) {
            handler.post(refreshTask)
        }
    }

    fun stopTracking() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask)
        }

        BuddyBeaconManager.getInstance(context).removeOnBeaconSentListener(this)
        BuddyBeaconStatus.unregisterPreferenceListener(context, this)
    }

    private fun showBeaconSent(lastBeaconSentAt: Long) {
        statusType = FeatureStatusType.SHOW_BUDDY_BEACON_STATUS

        // Example: a send 95 000 ms ago gives 95 s, and a time of 0 gives -1.
        val secondsSinceLastBeaconSent =
            if (lastBeaconSentAt > 0) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastBeaconSentAt) else -1L

        // The text is formatted from the raw timestamp, not from the seconds computed above.
        infoTextView.text = BuddyBeaconFormatter.formatLastSent(context, lastBeaconSentAt)
        // The interval passed on is raised to at least 60 000 ms, or 2000 ms with the
        // short-interval developer setting. So a 30 000 ms interval is passed as 60 s, or as 30 s
        // with the setting on.
        setBackgroundColor(
            ContextCompat.getColor(context,
                BuddyBeaconState.fromElapsedSeconds(secondsSinceLastBeaconSent,
                    TimeUnit.MILLISECONDS.toSeconds(
                        beaconStatus.sendingIntervalMillis().coerceAtLeast(if (OAApplication.getDeveloperSettings(context)?.isShortIntervalEnabled() == true) 2000L else 60000L)
                    ))
                    .colorRes())
        )
    }

    override fun onBeaconSent(lastBeaconSentAt: Long) {
        // Redraws at once instead of waiting for the next scheduled run.
        showBeaconSent(lastBeaconSentAt)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (beaconStatus.isSending() || beaconStatus.isPaused() || alwaysVisible || audioGuideStatus.isActive()) {
            startTracking()
            // The only place this class sets its visibility. It never hides itself.
            visibility = View.VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        // Removes the pending refresh and both listeners whenever the view leaves the window,
        // whatever alwaysVisible says.
        stopTracking()

        super.onDetachedFromWindow()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key returns early and unlisted keys are ignored. Each listed key triggers the
        // same refresh.
        when (key ?: return) {
            "buddybeacon_status_active" -> refresh()
            "buddybeacon_pref_sending_duration" -> refresh()
            "buddybeacon_last_sent_time" -> refresh()
            "audioguide_status_active" -> refresh()
            "audioguide_current_playing_media_id" -> refresh()
        }
    }

}
