/*
 * Wraps one TextToSpeech engine, which initialize creates once and shutdown releases. Texts asked
 * for while the engine is starting wait in a queue. They are spoken in order when onInit reports
 * success, and dropped when it fails. Each text is appended to the engine's queue, so it never
 * cuts off a running sentence. Texts asked for before initialize or after shutdown are dropped.
 */
package com.zendelix.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.annotation.StringRes

/**
 * Speaks through Android's text-to-speech, one text after another. What is said before the engine
 * is ready is spoken once it is.
 */
class TTS(private val context: Context) : TextToSpeech.OnInitListener {

    private var textToSpeech: TextToSpeech? = null
    /**
     * Set to true only by a successful onInit.
     */
    private var ready = false
    private val pending = mutableListOf<CharSequence>()

    fun initialize() {
        // A second call keeps the existing engine.
        if (textToSpeech == null) textToSpeech = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        // pending is cleared either way, so a failed start drops the waiting texts.
        if (ready) pending.forEach(::say)
        pending.clear()
    }

    fun shutdown() {
        textToSpeech?.shutdown()
        textToSpeech = null
        ready = false
        pending.clear()
    }

    fun speak(@StringRes resId: Int) = speak(context.getString(resId))

    /** Says [text]; nothing for null. */
    fun speak(text: CharSequence?) {
        if (text == null) return
        // Without an engine there is nothing to wait for, so the text is dropped.
        if (ready) say(text) else if (textToSpeech != null) pending += text
    }

    private fun say(text: CharSequence) {
        // The text also serves as the utterance id, and null params leave the engine's defaults.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, text.toString())
    }
}
