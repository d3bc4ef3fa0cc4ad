/*
 * Collects string arguments in call order and formats a string resource with them by position.
 */
package com.zendelix.utils

import android.content.Context
import androidx.annotation.StringRes

/** Fills a string resource's placeholders (%1$s, %2$s ...) with the arguments in their order. */
class TextFormatter private constructor(private val context: Context, @StringRes private val template: Int) {

    private val args = mutableListOf<String>()

    fun arg(value: String) = apply { args += value }

    /**
     * Example: a "%1$s of %2$s" template with arg("3").arg("5") gives "3 of 5".
     */
    fun format(): String = context.getString(template, *args.toTypedArray())

    companion object {
        @JvmStatic
        fun from(context: Context, @StringRes template: Int) = TextFormatter(context, template)
    }
}
