/*
 * Splits a duration in minutes into days, hours and minutes across three NumberPickers. The picked
 * parts go to the parent fragment when OK is pressed; Cancel reports nothing. The starting total
 * arrives as a Double and is cut to whole minutes, and putting the parts back together is left to
 * the listener.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import de.alpstein.alpregio.Schwarzwald.R

/** Picks a duration as days, hours and minutes, for the parent's [DurationPickerListener]. */
class DurationPickerDialog : DialogFragment() {

    interface DurationPickerListener {
        fun onDurationSelected(fragment: DurationPickerDialog, days: Int, hours: Int, minutes: Int)
    }

    /**
     * Set in onCreateDialog and read in the OK handler; touching them earlier throws.
     */
    lateinit var days: NumberPicker
    lateinit var hours: NumberPicker
    lateinit var minutes: NumberPicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fractional minutes are dropped, so 90.9 becomes 90.
        val total = requireArguments().getDouble(ARG_MINUTES).toInt()
        // Worked example: 1590 minutes gives 1590 / 1440 = 1 day, then 150 left gives 2 hours, and
        // 1590 % 60 gives 30 minutes.
        days = picker(99, total / MINUTES_PER_DAY)
        hours = picker(23, total % MINUTES_PER_DAY / 60)
        minutes = picker(59, total % 60)
        val pickers = LinearLayout(requireContext()).apply {
            addView(days)
            addView(hours)
            addView(minutes)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.duration)
            .setView(pickers)
            .setPositiveButton(R.string.ok) { _, _ ->
                (parentFragment as? DurationPickerListener)?.onDurationSelected(this, days.value, hours.value, minutes.value)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private fun picker(max: Int, value: Int) = NumberPicker(requireContext()).apply {
        // minValue stays at NumberPicker's default of 0.
        maxValue = max
        this.value = value
    }

    companion object {
        /**
         * Stored as a Double. newInstance turns null into 0.0, so the pickers then start at zero.
         */
        private const val ARG_MINUTES = "minutes"
        private const val MINUTES_PER_DAY = 24 * 60

        /** The picker, starting at [minutes]. */
        @JvmStatic
        fun newInstance(minutes: Double?) = DurationPickerDialog().apply { arguments = bundleOf(ARG_MINUTES to (minutes ?: 0.0)) }
    }
}
