/*
 * Wipes the audio guide player's private preferences file in one call.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context

/** Forgets the audio guide player's stored state, such as where each guide was left. */
class AudioGuidePlayerReset(private val context: Context) {

    fun reset() {
        // clear() drops every key, and apply() empties the in-memory copy at once while the disk
        // write finishes in the background.
        context.getSharedPreferences("audio_guide_player", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
