/*
 * One helper that fills a TextView only when there is real text.
 */
package com.zendelix.showcase.framework

import android.widget.TextView

/** Shows [text] in [view] unless it is empty; whether it did. */
fun setTextIfNotEmpty(view: TextView, text: CharSequence?): Boolean {
    // On null or empty text the view keeps whatever it showed before.
    if (text.isNullOrEmpty()) return false
    view.text = text
    return true
}
