/*
 * Reads the two speech switches from the default shared preferences under KEY_VOICE and
 * KEY_VOICE_NAVIGATION.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import androidx.preference.PreferenceManager

/** The track recorder's switches for speaking: on unless the user turned them off. */
class TrackingState(context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Both switches read true until false is stored under their key.
     */
    fun isVoiceEnabled(): Boolean = preferences.getBoolean(KEY_VOICE, true)

    fun isVoiceNavigationEnabled(): Boolean = preferences.getBoolean(KEY_VOICE_NAVIGATION, true)

    companion object {
        const val KEY_VOICE = "tracking_voice_enabled"
        const val KEY_VOICE_NAVIGATION = "tracking_voice_navigation_enabled"
    }
}
