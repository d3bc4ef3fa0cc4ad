/*
 * Shows a tour's calculated duration and elevation figures next to user-editable overrides, and
 * records those overrides in a TourClientEdit that is handed to a listener after each change.
 * setData stores the calculated summary, the current edit and fallback metrics, and updateFields
 * renders them. Typing in an elevation field goes through a per-field text watcher into
 * updateElevation, which rebuilds the edit, re-renders and notifies. Picking a duration goes
 * through onDurationSelected into updateDuration. The radio group is kept in step with whether the
 * edited duration still matches the calculated one.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.zendelix.units.UnitFormatter
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.TourClientEdit
import de.alpstein.alpregio.Schwarzwald.R
import com.zendelix.showcase.framework.dialog.DurationPickerDialog
import com.zendelix.units.UnitSystem
import com.zendelix.units.UnitConversions
import java.util.HashMap
import kotlin.math.roundToInt

class TourStatsView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), DurationPickerDialog.DurationPickerListener {

    /**
     * Selects which EditText, which summary value and which Elevation property a watcher or reset
     * acts on.
     */
    enum class InputField {
        ASCENT, DESCENT, MIN_ALTITUDE, MAX_ALTITUDE
    }

    interface Listener {
        fun onEditChanged(edit: TourClientEdit)
    }

    /**
     * Receives every rebuilt edit, both from typing and from resets and duration changes.
     */
    private var listener: Listener? = null
    /**
     * Decided once in initViews from the formatter's unit system. When set, fields show feet while
     * the edit still holds meters.
     */
    private var imperial = false
    /**
     * Calculated values used as defaults, as reset targets and as the reference for the
     * black-or-gray text colors.
     */
    private var summary: TourPathSummary? = null
    /**
     * User overrides. Each change replaces this with a newly built object and never mutates it in
     * place.
     */
    private var edit: TourClientEdit? = null
    /**
     * Used only to seed a new edit when the first elevation change arrives and no edit exists yet.
     */
    private var metrics: Metrics? = null

    private lateinit var calculatedRadio: RadioButton
    private lateinit var displayRadio: RadioButton
    private lateinit var radioGroup: RadioGroup
    private lateinit var durationTextView: TextView
    private lateinit var durationInputTextView: TextView
    private lateinit var ascentEditText: EditText
    private lateinit var descentEditText: EditText
    private lateinit var minAltitudeEditText: EditText
    private lateinit var maxAltitudeEditText: EditText
    private lateinit var resetMinAltitudeButton: ImageButton
    private lateinit var resetMaxAltitudeButton: ImageButton
    private lateinit var resetAscentButton: ImageButton
    private lateinit var resetDescentButton: ImageButton
    private lateinit var unitAscent: TextView
    private lateinit var unitDescent: TextView
    private lateinit var unitMinAltitude: TextView
    private lateinit var unitMaxAltitude: TextView

    private lateinit var formatter: UnitFormatter
    private var durationClickListener: (TourPathSummary?) -> Unit = {}
    /**
     * Caches one watcher per EditText so that detachWatchers removes exactly the instances
     * attachWatchers added.
     */
    private val watchers = HashMap<EditText, ValueTextWatcher>()

    /**
     * Held in a field so checkRadio can detach it and put the same instance back around
     * programmatic checks.
     */
    private val checkedChangeListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        onDurationModeChanged(checkedId)
    }

    init {
        initViews(context, attrs)
    }

    /**
     * Returns the cached watcher for the field, or creates and caches one. Text that does not
     * parse as a number, including empty text, is ignored. Parsed values are rounded, so "12.6" is
     * stored as 13, in the display unit before conversion.
     */
    private fun watcherFor(input: InputField): ValueTextWatcher {
        val editText = when (input) {
            InputField.ASCENT -> ascentEditText
            InputField.DESCENT -> descentEditText
            InputField.MIN_ALTITUDE -> minAltitudeEditText
            InputField.MAX_ALTITUDE -> maxAltitudeEditText
        }

        return watchers[editText] ?: object : ValueTextWatcher() {
            override fun afterTextEdited(editable: Editable) {
                val value = editable.toString().toDoubleOrNull()
                if (value != null) {
                    updateElevation(input, value.roundToInt())
                }
            }
        }.apply { watchers[editText] = this }
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        LinearLayout.inflate(context, R.layout.view_tour_stats, this)

        calculatedRadio = findViewById(R.id.radio_button_calculated)
        displayRadio = findViewById(R.id.radio_button_display)
        radioGroup = findViewById(R.id.duration_radio_group)
        durationTextView = findViewById(R.id.calculated_duration)
        durationInputTextView = findViewById(R.id.duration_input)
        ascentEditText = findViewById(R.id.ascent_input)
        descentEditText = findViewById(R.id.descent_input)
        minAltitudeEditText = findViewById(R.id.min_altitude_input)
        maxAltitudeEditText = findViewById(R.id.max_altitude_input)
        resetMinAltitudeButton = findViewById(R.id.reset_min_altitude)
        resetMaxAltitudeButton = findViewById(R.id.reset_max_altitude)
        resetAscentButton = findViewById(R.id.reset_ascent)
        resetDescentButton = findViewById(R.id.reset_descend)
        unitAscent = findViewById(R.id.ascent_unit)
        unitDescent = findViewById(R.id.descend_unit)
        unitMinAltitude = findViewById(R.id.min_altitude_unit)
        unitMaxAltitude = findViewById(R.id.max_altitude_unit)

        formatter = UnitFormatter.create(this.context)
        imperial = formatter.unitSystem == UnitSystem.IMPERIAL
        val symbol = UnitFormatter.create(this.context).unitLabel.symbol
        unitAscent.text = symbol
        unitDescent.text = symbol
        unitMaxAltitude.text = symbol
        unitMinAltitude.text = symbol

        // Underlined to mark it as tappable. A tap passes the current summary to the host-supplied
        // click handler.
        durationInputTextView.paintFlags = durationInputTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        durationInputTextView.setOnClickListener { durationClickListener(summary) }
        // A reset takes the focus from its field, so that the re-render shows the reset value.
        resetMinAltitudeButton.setOnClickListener { minAltitudeEditText.clearFocus(); updateElevation(InputField.MIN_ALTITUDE, null) }
        resetMaxAltitudeButton.setOnClickListener { maxAltitudeEditText.clearFocus(); updateElevation(InputField.MAX_ALTITUDE, null) }
        resetAscentButton.setOnClickListener { ascentEditText.clearFocus(); updateElevation(InputField.ASCENT, null) }
        resetDescentButton.setOnClickListener { descentEditText.clearFocus(); updateElevation(InputField.DESCENT, null) }

        // Watchers are attached only after all views are found, because watcherFor reads the
        // lateinit EditText fields.
        attachWatchers()
    }

    /**
     * A null id means the call comes from updateFields and only picks the radio to show. A real id
     * comes from the user's tap. Choosing calculated while the edited duration differs from the
     * summary writes the summary duration back through updateDuration(null).
     */
    private fun onDurationModeChanged(checkedId: Int?) {
        when (checkedId) {
            R.id.radio_button_calculated -> {
                if (edit?.metrics?.duration?.let { it.minimal != summary?.duration } == true) {
                    updateDuration(null)
                }
            }
            R.id.radio_button_display -> {
                // The result of this comparison is not used
                edit?.metrics?.duration?.let { it.minimal.equals(summary?.duration) }
            }
            null -> {
                // Shows calculated when there is no edited duration, when it is 0.0, or when both
                // round to the same whole value. For example, edited 90.4 and summary 90.2 both
                // round to 90, so calculated is checked.
                if (edit?.metrics?.duration?.minimal == null ||
                    (edit?.metrics?.duration?.minimal?.roundToInt()
                        == summary?.duration?.roundToInt()) ||
                    edit?.metrics?.duration?.minimal == 0.0
                ) {
                    checkRadio(R.id.radio_button_calculated)
                } else {
                    checkRadio(R.id.radio_button_display)
                }
            }
        }
    }

    /**
     * An edited value is black only when it is set and differs from the rounded summary value,
     * with a missing summary counting as 0. For example, edited ascent 413 against a summary of
     * 412.6 rounds equal, so it stays gray. Duration is black whenever an edited duration exists,
     * even one of 0.0.
     */
    private fun updateColors() {
        durationTextView.setTextColor(resources.getColor(com.zendelix.navigation.R.color.oa_black))
        val durationTextColor =
            if (edit?.metrics?.duration?.minimal != null) com.zendelix.navigation.R.color.oa_black else R.color.oa_gray_7b
        durationInputTextView.setTextColor(resources.getColor(durationTextColor))

        val ascentChanged =
            (edit?.metrics?.elevation?.ascent != null) && (edit?.metrics?.elevation?.ascent != summary?.ascent?.roundToInt() ?: 0)
        val ascentTextColor = if (ascentChanged) com.zendelix.navigation.R.color.oa_black else R.color.oa_gray_7b
        ascentEditText.setTextColor(resources.getColor(ascentTextColor))

        val descentChanged =
            (edit?.metrics?.elevation?.descent != null) && (edit?.metrics?.elevation?.descent != summary?.descent?.roundToInt() ?: 0)
        val descentTextColor = if (descentChanged) com.zendelix.navigation.R.color.oa_black else R.color.oa_gray_7b
        descentEditText.setTextColor(resources.getColor(descentTextColor))

        val minAltitudeChanged =
            edit?.metrics?.elevation?.minAltitude != null && edit?.metrics?.elevation?.minAltitude != summary?.minAltitude?.roundToInt() ?: 0
        val minAltitudeTextColor = if (minAltitudeChanged) com.zendelix.navigation.R.color.oa_black else R.color.oa_gray_7b
        minAltitudeEditText.setTextColor(resources.getColor(minAltitudeTextColor))

        val maxAltitudeChanged =
            edit?.metrics?.elevation?.maxAltitude != null && edit?.metrics?.elevation?.maxAltitude != summary?.maxAltitude?.roundToInt() ?: 0
        val maxAltitudeTextColor = if (maxAltitudeChanged) com.zendelix.navigation.R.color.oa_black else R.color.oa_gray_7b
        maxAltitudeEditText.setTextColor(resources.getColor(maxAltitudeTextColor))
    }

    /**
     * All three values are replaced together, and the fields re-render right away.
     */
    fun setData(summary: TourPathSummary?, clientEdit: TourClientEdit?, metrics: Metrics?) {
        this.summary = summary
        this.edit = clientEdit
        this.metrics = metrics
        updateFields()
    }

    /**
     * Watchers are detached while texts are set so that programmatic setText does not loop back
     * into updateElevation. A focused field is skipped so a value the user is typing is not
     * overwritten. Each value prefers the edit, then the rounded summary, then 0.
     */
    fun updateFields() {
        val edit = this.edit
        val summary = this.summary

        detachWatchers()

        val calculatedDuration = summary?.duration ?: 0.0
        // An edited duration of zero or less falls back to the calculated one.
        val duration = edit?.metrics?.duration?.minimal?.takeIf { it > 0.0 }
            ?: calculatedDuration
        durationTextView.text = formatter.converter.convert(calculatedDuration).format(true)
        durationInputTextView.text = formatter.converter.convert(duration).format(true)
        if (!ascentEditText.hasFocus()) {
            val ascent = edit?.metrics?.elevation?.ascent
                ?: summary?.ascent?.roundToInt() ?: 0
            ascentEditText.setText(formatElevation(ascent.toDouble()), TextView.BufferType.EDITABLE)
        }
        if (!descentEditText.hasFocus()) {
            val descent = edit?.metrics?.elevation?.descent
                ?: summary?.descent?.roundToInt() ?: 0
            descentEditText.setText(formatElevation(descent.toDouble()), TextView.BufferType.EDITABLE)
        }
        if (!minAltitudeEditText.hasFocus()) {
            val minAltitude = edit?.metrics?.elevation?.minAltitude
                ?: summary?.minAltitude?.roundToInt() ?: 0
            minAltitudeEditText.setText(
                formatElevation(minAltitude.toDouble()),
                TextView.BufferType.EDITABLE
            )
        }
        if (!maxAltitudeEditText.hasFocus()) {
            val maxAltitude = edit?.metrics?.elevation?.maxAltitude
                ?: summary?.maxAltitude?.roundToInt() ?: 0
            maxAltitudeEditText.setText(
                formatElevation(maxAltitude.toDouble()),
                TextView.BufferType.EDITABLE
            )
        }
        updateColors()
        attachWatchers()

        // Runs last, after all field values and the edit are in place, so the radio reflects the
        // current duration.
        onDurationModeChanged(null)
    }

    /**
     * Converts the picker result to minutes. For example, 1 day, 2 hours and 30 minutes gives 1440
     * + 120.0 + 30 = 1590.0. The display radio is checked first, without firing the mode listener.
     */
    override fun onDurationSelected(
        fragment: DurationPickerDialog,
        days: Int,
        hours: Int,
        minutes: Int
    ) {
        checkRadio(R.id.radio_button_display)
        updateDuration(days * 24 * 60 + hours * 60.0 + minutes)
    }

    /**
     * Input is in meters. In imperial mode it is converted to feet, then rounded to a whole number
     * for display.
     */
    private fun formatElevation(meters: Double): String {
        return (if (imperial) UnitConversions.getInstance().metersToFeet(meters) else meters).roundToInt().toString()
    }

    /**
     * watcherFor is called for every InputField first so the map is filled before listeners are
     * added.
     */
    private fun attachWatchers() {
        InputField.values().forEach { watcherFor(it) }
        watchers.forEach { it.key.addTextChangedListener(it.value) }
    }

    private fun detachWatchers() {
        watchers.forEach { it.key.removeTextChangedListener(it.value) }
    }

    /**
     * A null duration stands for the calculated value: the summary duration, or 0.0 without a
     * summary. Duration, Metrics and the edit are each rebuilt from the existing object's
     * newBuilder when one exists, otherwise from an empty builder. Only colors are refreshed here,
     * not the whole form.
     */
    private fun updateDuration(newDuration: Double?) {
        val summary = summary
        val calculatedDuration = newDuration ?: (summary?.duration ?: 0.0)
        durationInputTextView.text = formatter.converter.convert(calculatedDuration).format(false)

        val duration = newDuration ?: summary?.duration ?: 0.0
        val editedDuration = edit?.metrics?.duration?.newBuilder()
            ?.minimal(duration)
            ?.build()
            ?: Duration.builder().minimal(duration).build()
        val editedMetrics = edit?.metrics?.newBuilder()
            ?.duration(editedDuration)
            ?.build()
            ?: Metrics.builder().duration(editedDuration).build()
        edit = edit?.newBuilder()
            ?.metrics(editedMetrics)
            ?.build()
            ?: TourClientEdit.builder().metrics(editedMetrics).build()

        updateColors()
        notifyListener()
    }

    /**
     * A null value resets the field to the rounded summary value, or 0 if that is missing. In
     * imperial mode typed feet become meters, for example 1000 ft to 304.8 and then 305.
     */
    private fun updateElevation(key: InputField, newValue: Int?) {
        var newValue = newValue
        if (imperial && newValue != null) {
            newValue = UnitConversions.getInstance().feetToMeters(newValue).roundToInt()
        }
        if (newValue == null) {
            newValue = when (key) {
                InputField.ASCENT -> summary?.ascent?.roundToInt()
                InputField.DESCENT -> summary?.descent?.roundToInt()
                InputField.MIN_ALTITUDE -> summary?.minAltitude?.roundToInt()
                InputField.MAX_ALTITUDE -> summary?.maxAltitude?.roundToInt()
            }
        }
        val elevationValue = newValue ?: 0

        // Before the first edit exists, one is seeded from the supplied metrics or else from the
        // summary. The seed fills every available figure, not only the changed one. From the
        // summary, ascent and descent default to 0, and the altitudes are set only when present.
        if (edit == null) {
            if (metrics != null) {
                edit = TourClientEdit.builder().metrics(metrics).build()
            } else if (summary != null) {
                val builder = Elevation.builder()
                summary?.let { builder.ascent(it.ascent?.roundToInt() ?: 0) }
                summary?.let { builder.descent(it.descent?.roundToInt() ?: 0) }
                summary?.maxAltitude?.let { builder.maxAltitude(it.roundToInt()) }
                summary?.minAltitude?.let { builder.minAltitude(it.roundToInt()) }
                val seededMetrics = Metrics.builder().elevation(builder.build()).build()
                edit = TourClientEdit.builder().metrics(seededMetrics).build()
            }
        }

        // Only the property for the chosen key changes. If no elevation exists yet, an Elevation
        // holding just that property is built.
        val elevation = when (key) {
            InputField.ASCENT -> edit?.metrics?.elevation?.newBuilder()
                ?.ascent(elevationValue)
                ?.build()
                ?: Elevation.builder().ascent(elevationValue).build()
            InputField.DESCENT -> edit?.metrics?.elevation?.newBuilder()
                ?.descent(elevationValue)
                ?.build()
                ?: Elevation.builder().descent(elevationValue).build()
            InputField.MIN_ALTITUDE -> edit?.metrics?.elevation?.newBuilder()
                ?.minAltitude(elevationValue)
                ?.build()
                ?: Elevation.builder().minAltitude(elevationValue).build()
            InputField.MAX_ALTITUDE -> edit?.metrics?.elevation?.newBuilder()
                ?.maxAltitude(elevationValue)
                ?.build()
                ?: Elevation.builder().maxAltitude(elevationValue).build()
        }

        val metrics = edit?.metrics?.newBuilder()
            ?.elevation(elevation)
            ?.build()
            ?: Metrics.builder().elevation(elevation).build()
        edit = edit?.newBuilder()
            ?.metrics(metrics)
            ?.build()
            ?: TourClientEdit.builder().metrics(metrics).build()
        // Re-renders the non-focused fields and the colors before the listener sees the new edit.
        updateFields()
        notifyListener()
    }

    private fun removeCheckListener() {
        radioGroup.setOnCheckedChangeListener(null)
    }

    private fun restoreCheckListener() {
        radioGroup.setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * The listener is detached around check() so a programmatic selection does not reach
     * onDurationModeChanged and rewrite the duration.
     */
    private fun checkRadio(checkId: Int) {
        removeCheckListener()
        radioGroup.check(checkId)
        restoreCheckListener()
    }

    fun setDurationInputOnClickListener(listener: (TourPathSummary?) -> Unit) {
        this.durationClickListener = listener
    }

    /**
     * Nothing is sent while no edit has been built.
     */
    private fun notifyListener() {
        edit?.also {
            listener?.onEditChanged(it)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
