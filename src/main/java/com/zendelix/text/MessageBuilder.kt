/*
 * Fills the placeholders of a string resource by plain text replacement, in a fluent chain that
 * ends in build.
 */
package com.zendelix.text

import android.content.Context
import androidx.annotation.StringRes

/** Fills a message's {distance} and {direction}, and its {0}, {1} ... in the order of [format]'s calls. */
class MessageBuilder private constructor(private var text: String) {

    /**
     * This is the index of the next positional placeholder; each format call uses it and then
     * increments it.
     */
    private var arguments = 0

    /**
     * Example: "{0} in {distance}" with format("Turn left") and withDistance("200 m") gives "Turn
     * left in 200 m". Every occurrence is replaced, and unmatched placeholders stay as written.
     */
    fun format(argument: String) = apply { text = text.replace("{${arguments++}}", argument) }

    fun withDistance(distance: String) = apply { text = text.replace("{distance}", distance) }

    fun withDirection(direction: String) = apply { text = text.replace("{direction}", direction) }

    fun build(): CharSequence = text

    companion object {
        @JvmStatic
        fun from(context: Context, @StringRes message: Int) = MessageBuilder(context.getString(message))
    }
}
