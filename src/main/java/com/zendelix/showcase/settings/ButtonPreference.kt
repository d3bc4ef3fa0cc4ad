/*
 * A preference with its own layout that shows a button carrying the preference's title, swapped
 * for a progress view while busy. setBusy and the listener setter store their state and call
 * notifyChanged so the list rebinds. onBindViewHolder then applies that state to the recycled
 * views.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import de.alpstein.alpregio.Schwarzwald.R

/** A preference shown as a button with its title; while busy, a progress shows instead. */
open class ButtonPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    private var busy = false
    private var listener: View.OnClickListener? = null

    init {
        layoutResource = R.layout.preference_button
    }

    fun setBusy(busy: Boolean) {
        this.busy = busy
        notifyChanged()
    }

    fun setOnButtonClickListener(listener: View.OnClickListener?) {
        this.listener = listener
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val button = holder.findViewById(R.id.preference_button) as Button
        button.text = title
        // The button follows the preference's enabled state, so a disabled preference takes no
        // clicks.
        button.isEnabled = isEnabled
        button.visibility = if (busy) View.GONE else View.VISIBLE
        // Set on every bind because holders are reused; a null listener clears the earlier one.
        button.setOnClickListener(listener)
        holder.findViewById(R.id.preference_progress).visibility = if (busy) View.VISIBLE else View.GONE
    }
}
