/*
 * Lays out a card as a vertical column: a headline on top and a nested column of buttons below.
 * Callers get each added button back so they can attach a click handler or a badge.
 */
package com.zendelix.showcase.cards

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import de.alpstein.alpregio.Schwarzwald.R

/** A card of the my page: a header over a column of buttons. */
open class CardSection(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val header = TextView(context).apply {
        setTextAppearance(com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline6)
    }
    val additionalButtonsView = ButtonsView(context)

    init {
        orientation = VERTICAL
        // The order of the addView calls is the order on screen, header first.
        addView(header)
        addView(additionalButtonsView)
    }

    class ButtonsView(context: Context) : LinearLayout(context) {

        init {
            orientation = VERTICAL
        }

        /** Adds a button with [label] and [icon] and returns it, to be clicked and badged. */
        fun addButton(@StringRes label: Int, @DrawableRes icon: Int): View {
            // Inflated without attaching, so this column's layout params apply, then added at the
            // end of the column.
            val button = LayoutInflater.from(context).inflate(R.layout.view_card_button, this, false)
            button.findViewById<TextView>(R.id.button_label).apply {
                setText(label)
                // The icon goes on the start side, so it moves to the right in right-to-left
                // layouts; 0 leaves the other sides empty.
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            }
            addView(button)
            return button
        }

        /** Draws a line of [divider] between the buttons, [insetPx] in from the start, on [background]. */
        fun setDividerDecoration(@ColorRes divider: Int, @ColorRes background: Int, insetPx: Int) {
            setBackgroundColor(ContextCompat.getColor(context, background))
            val line = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, divider))
                // A width of 0 lets the vertical layout stretch the line across the column; the
                // height of 1 makes it one pixel thick.
                setSize(0, 1)
            }
            // The inset is on the left edge only, in right-to-left layouts too.
            dividerDrawable = InsetDrawable(line, insetPx, 0, 0, 0)
            // Lines go only between buttons, none above the first or below the last.
            showDividers = SHOW_DIVIDER_MIDDLE
        }
    }
}
