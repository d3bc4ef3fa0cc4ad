/*
 * A checkbox preference drawn with a radio button widget. Taps on a checked one are ignored, so
 * only a setChecked call from code can clear it.
 */
package com.zendelix.showcase.settings

import android.content.Context
import androidx.preference.CheckBoxPreference
import de.alpstein.alpregio.Schwarzwald.R

/** One option of several: checked by a tap, unchecked only by checking another. */
open class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_radio_button
    }

    override fun onClick() {
        if (!isChecked) super.onClick()
    }
}
