/*
 * Reads the "audioguide_status_active" boolean from the default preferences; a missing key counts
 * as not playing.
 */
package com.zendelix.showcase.audioguide

import android.content.Context
import androidx.preference.PreferenceManager

/** Whether an audio guide is playing, as the audio guide player keeps it in the preferences. */
class AudioGuideStatus(private val context: Context) {

    fun isActive(): Boolean = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audioguide_status_active", false)
}
