package com.zendelix.text

import android.content.Context
import androidx.annotation.StringRes

/** Fills the {distance} and {direction} of a message. */
class MessageBuilder private constructor(private var text: String) {

    fun withDistance(distance: String) = apply { text = text.replace("{distance}", distance) }

    fun withDirection(direction: String) = apply { text = text.replace("{direction}", direction) }

    fun build(): CharSequence = text

    companion object {
        @JvmStatic
        fun from(context: Context, @StringRes message: Int) = MessageBuilder(context.getString(message))
    }
}
