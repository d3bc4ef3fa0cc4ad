/*
 * Shows or hides the count badge inside a card button.
 */
package com.zendelix.showcase.helpers

import android.view.View
import android.widget.TextView
import de.alpstein.alpregio.Schwarzwald.R

object BadgeUtils {

    /** Shows [count] on a card button; no count, or none, hides the badge. */
    @JvmStatic
    fun setBadgeCount(view: View, count: Int?) {
        // A view without a button_badge child is left untouched.
        val badge = view.findViewById<TextView>(R.id.button_badge) ?: return
        badge.text = count?.toString()
        // Zero or a negative count also hides the badge, e.g. 0 sets the text "0" but leaves it
        // GONE.
        badge.visibility = if (count != null && count > 0) View.VISIBLE else View.GONE
    }
}
