/*
 * Builds a snackbar that carries a spinning progress bar, drawn higher than its usual place.
 */
package com.zendelix.showcase.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.google.android.material.snackbar.Snackbar

object SnackbarFactory {

    /**
     * A snackbar with [text] and a turning progress, shown until dismissed when [indefinite],
     * raised by [bottomMargin] pixels.
     */
    @JvmStatic
    fun createProgressSnackbar(context: Context, view: View, text: String, indefinite: Boolean, bottomMargin: Int): Snackbar {
        val snackbar = Snackbar.make(view, text, if (indefinite) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
        (snackbar.view as ViewGroup).addView(ProgressBar(context))
        // A negative translation moves the drawing up without changing the layout.
        snackbar.view.translationY = -bottomMargin.toFloat()
        return snackbar
    }
}
