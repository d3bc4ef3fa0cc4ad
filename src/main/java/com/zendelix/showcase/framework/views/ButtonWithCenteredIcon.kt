/*
 * Inflates a layout holding an icon view and a text view into this ConstraintLayout and reads
 * styled attributes for the text, icon, corner radius, stroke and background. It builds a
 * GradientDrawable background from those attributes. The icon and text are then applied through
 * their property setters, which update the child views and make them visible. A click listener set
 * on the layout is also registered on both children, so one handler serves the whole button.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import de.alpstein.alpregio.Schwarzwald.R

/**
 * A centered icon view that can be used as a button.
 */
class ButtonWithCenteredIcon(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    /**
     * Looked up in init from the inflated layout. Every use goes through a safe call, so a missing
     * id makes the setters do nothing.
     */
    var iconView: ImageView? = null
    var textView: TextView? = null

    /**
     * Holds a drawable resource id, with 0 meaning none. Setting it loads the image and shows the
     * icon view, and nothing in this class hides it again.
     */
    var icon: Int = 0
        set(value) {
            field = value
            iconView?.setImageResource(field)
            iconView?.visibility = View.VISIBLE
        }

    /**
     * Has no backing field and reads back from the text view, so it returns null when that view is
     * missing.
     */
    var text: String?
        get() = textView?.text?.toString()
        set(value) {
            // Assigning null clears the text but still makes the view visible.
            textView?.text = value
            textView?.visibility = View.VISIBLE
        }

    init {
        init(context, attributeSet)
    }

    private fun init(context: Context, attributeSet: AttributeSet) {
        // Must run before the findViewById calls, or the child lookups find nothing.
        inflate(context, R.layout.view_button_with_centered_icon, this)

        iconView = findViewById(R.id.button_centered_icon)
        textView = findViewById(R.id.button_centered_text)

        // With a default style attribute and resource of 0, only the XML attributes and the theme
        // supply values.
        val a = context.theme.obtainStyledAttributes(attributeSet,
            R.styleable.ButtonWithCenteredIcon, 0, 0
        )

        val text: String?
        val cornerRadius: Int
        val strokeColor: Int
        val backgroundColor: Int
        val icon: Int
        val strokeWidth: Int

        // The values are copied into locals inside the try so the TypedArray can be recycled in
        // finally even if a read throws.
        try {
            text = a.getString(R.styleable.ButtonWithCenteredIcon_cibText)
            cornerRadius = a.getDimensionPixelSize(R.styleable.ButtonWithCenteredIcon_cibCornerRadius, 0)
            strokeColor = a.getColor(R.styleable.ButtonWithCenteredIcon_cibStrokeColor, 0)
            backgroundColor = a.getColor(R.styleable.ButtonWithCenteredIcon_cibBackgroundColor, 0)
            icon = a.getResourceId(R.styleable.ButtonWithCenteredIcon_cibIcon, 0)
            strokeWidth = a.getDimensionPixelSize(R.styleable.ButtonWithCenteredIcon_cibStrokeWidth, 0)
        } finally {
            a.recycle()
        }

        val drawable = GradientDrawable()
        // A radius of 0 leaves the corners square.
        if (cornerRadius > 0) {
            drawable.cornerRadius = cornerRadius.toFloat()
        }
        // A color of 0 is treated as unset, so no fill color is applied.
        if (backgroundColor != 0) {
            drawable.color = ColorStateList.valueOf(backgroundColor)
        }
        // An unset stroke color falls back to oa_white. For example, a width of 2 px with no color
        // gives a 2 px border in that color, and a width of 0 gives no border at all.
        val finalStrokeColor =
            if (strokeColor == 0) ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white) else strokeColor
        if (strokeWidth > 0 && finalStrokeColor != 0) {
            drawable.setStroke(strokeWidth, finalStrokeColor)
        }
        setBackground(drawable)

        // Assigning through the properties, not the locals, runs their setters. An attribute left
        // unset keeps the visibility the layout gives the child.
        if (icon != 0) {
            this.icon = icon
        }
        if (text != null) {
            this.text = text
        }
    }

    /**
     * Children with their own listener handle taps themselves, so the same listener is given to
     * them to make taps on the icon or text reach it too.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        textView?.setOnClickListener(l)
        iconView?.setOnClickListener(l)
    }

}
