/*
 * Chooses metric or imperial once, at creation, from the distance unit preference. It offers a
 * matching length symbol and a duration converter, so a later change of the preference needs a new
 * formatter.
 */
package com.zendelix.units

import android.content.Context
import androidx.preference.PreferenceManager
import de.alpstein.alpregio.Schwarzwald.R
import java.util.Locale

/** Formats values in the units the user chose in the settings: metric or imperial. */
class UnitFormatter private constructor(val unitSystem: UnitSystem) {

    /** The unit of lengths such as elevations. */
    class UnitLabel(val symbol: CharSequence)

    /** A duration in minutes, as hours and minutes. */
    class FormattedDuration(private val minutes: Double) {
        fun format(withUnit: Boolean): CharSequence {
            val total = Math.round(minutes)
            // Example: 125.6 minutes rounds to 126 and reads "2:06", or "2:06 h" with the unit.
            // Locale.ROOT keeps the digits ASCII in any locale.
            val text = String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60)
            return if (withUnit) "$text h" else text
        }
    }

    /** Converts durations in minutes for display. */
    class DurationConverter {
        fun convert(minutes: Double) = FormattedDuration(minutes)
    }

    val unitLabel = UnitLabel(if (unitSystem == UnitSystem.IMPERIAL) "ft" else "m")
    val converter = DurationConverter()

    companion object {
        @JvmStatic
        fun create(context: Context) = UnitFormatter(
            if (PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.preference_key_app_general_distance_unit_system), "metric") == "imperial"
            ) UnitSystem.IMPERIAL else UnitSystem.METRIC
        )
    }
}
