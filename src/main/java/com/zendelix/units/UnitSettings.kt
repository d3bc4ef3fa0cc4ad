package com.zendelix.units

import android.content.Context
import androidx.preference.PreferenceManager
import de.alpstein.alpregio.Schwarzwald.R

/** The units the user chose in the settings: metric or imperial. */
class UnitSettings private constructor(val imperial: Boolean) {

    companion object {
        @JvmStatic
        fun create(context: Context) = UnitSettings(
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.preference_key_app_general_distance_unit_system), "metric") == "imperial"
        )
    }
}
