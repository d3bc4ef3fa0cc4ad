/*
 * Removes the line limit on the category's summary at every bind, so long summaries show in full.
 * A layout without a summary TextView is left unchanged.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/** A category whose summary shows all its lines. */
open class MultilinePreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.summary) as? TextView)?.maxLines = Int.MAX_VALUE
    }
}
