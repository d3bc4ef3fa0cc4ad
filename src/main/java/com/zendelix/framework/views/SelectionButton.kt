/*
 * Builds its row in code: a start image, then a column with a title from the android:text
 * attribute above a sub text, then an end image. The middle column has weight 1, so the images
 * keep their size and the text takes the remaining width. The sub text stays hidden until
 * setSubText gives it a non-null text, and valueText reads it only while it is shown.
 */
package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * A row to click: an image, its android:text over a sub text (the chosen value), and an image at
 * its end with its own click.
 */
open class SelectionButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * The children are created here and added in init, from start to end.
     */
    private val startView = ImageView(context)
    private val endView = ImageView(context)
    private val title = TextView(context)
    /**
     * Hidden from the start, so valueText stays null until setSubText is called.
     */
    private val subText = TextView(context).apply { visibility = GONE }

    /** The chosen value that the sub text shows. */
    val valueText: CharSequence? get() = subText.text?.takeIf { subText.visibility == VISIBLE }

    /**
     * Every assignment is written through to the start image view, so setIcon and a direct
     * assignment behave alike.
     */
    @DrawableRes
    var startImage: Int = 0
        set(value) {
            field = value
            startView.setImageResource(value)
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        // Only android:text is read from the XML attributes, so index 0 of the result is that
        // attribute.
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        title.text = attributes.getText(0)
        // A TypedArray must be recycled once it has been read.
        attributes.recycle()
        addView(startView)
        // Width 0 with weight 1 makes the column take whatever width the images leave.
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(subText)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(endView)
    }

    fun setSubText(text: String?) {
        subText.text = text
        // An empty string still shows the sub text; only null hides it.
        subText.visibility = if (text == null) GONE else VISIBLE
    }

    /** Shows the button greyed in [color], while it still takes clicks. */
    fun setDisabledClickableState(@ColorInt color: Int) {
        // Only colours change; the start image is tinted through a colour filter, while the end
        // image and isClickable are left as they are.
        title.setTextColor(color)
        subText.setTextColor(color)
        startView.setColorFilter(color)
    }

    /** Shows [icon] at the start, [paddingPx] from the text. */
    fun setIcon(@DrawableRes icon: Int, paddingPx: Int) {
        startImage = icon
        // Padding goes only on the image's end side, so it sets the gap to the text.
        startView.setPadding(0, 0, paddingPx, 0)
    }

    fun setEndImage(@DrawableRes icon: Int, listener: OnClickListener) {
        endView.setImageResource(icon)
        // The end image handles its own clicks, separate from the row's click.
        endView.setOnClickListener(listener)
    }
}
