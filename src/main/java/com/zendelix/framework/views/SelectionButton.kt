package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/** A row to click: an image, its android:text, and an image at its end with its own click. */
open class SelectionButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val startView = ImageView(context)
    private val endView = ImageView(context)

    @DrawableRes
    var startImage: Int = 0
        set(value) {
            field = value
            startView.setImageResource(value)
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        val text = TextView(context)
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        text.text = attributes.getText(0)
        attributes.recycle()
        addView(startView)
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(endView)
    }

    /** Shows [icon] at the start, [paddingPx] from the text. */
    fun setIcon(@DrawableRes icon: Int, paddingPx: Int) {
        startImage = icon
        startView.setPadding(0, 0, paddingPx, 0)
    }

    fun setEndImage(@DrawableRes icon: Int, listener: OnClickListener) {
        endView.setImageResource(icon)
        endView.setOnClickListener(listener)
    }
}
