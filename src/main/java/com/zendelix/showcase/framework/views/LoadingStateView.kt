/*
 * A centred column of spinner, message and reload button whose visibilities follow from state
 * alone; the state setter is the only place they change. message only sets the text, so it shows
 * just in the *_MESSAGE states. The reload button needs both a failed state and a listener, which
 * is why setOnReloadClickListener reapplies the current state.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import de.alpstein.alpregio.Schwarzwald.R

/**
 * Shows how loading a screen goes: busy, idle, or failed with a reload button where a listener
 * handles it; the *_MESSAGE states show [message] too.
 */
open class LoadingStateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * BUSY shows the spinner and IDLE shows nothing. The others add the message, the reload button
     * or both.
     */
    enum class State { BUSY, IDLE, ERRONEOUS, ERRONEOUS_MESSAGE, IDLE_MESSAGE }

    private val progress = ProgressBar(context)
    private val messageView = TextView(context).apply { gravity = Gravity.CENTER }
    private val reloadButton = Button(context).apply { setText(R.string.reload) }

    var message: String? = null
        set(value) {
            field = value
            messageView.text = value
        }

    /**
     * The setter runs on every assignment, even of the same value, and setOnReloadClickListener
     * relies on that.
     */
    var state: State = State.IDLE
        set(value) {
            field = value
            progress.visibility = if (value == State.BUSY) VISIBLE else GONE
            messageView.visibility = if (value == State.ERRONEOUS_MESSAGE || value == State.IDLE_MESSAGE) VISIBLE else GONE
            // ERRONEOUS with no listener shows nothing at all, and ERRONEOUS_MESSAGE then shows
            // only the text.
            reloadButton.visibility = if ((value == State.ERRONEOUS || value == State.ERRONEOUS_MESSAGE) && reloadButton.hasOnClickListeners()) VISIBLE else GONE
        }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(progress)
            addView(messageView)
            addView(reloadButton)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Assigned here because a property's initial value skips its custom setter. This hides the
        // spinner, message and button at the start.
        state = State.IDLE
    }

    fun setOnReloadClickListener(listener: () -> Unit) {
        // Replaces any earlier listener. The lambda is called without the clicked view.
        reloadButton.setOnClickListener { listener() }
        state = state // shows the button in a failed state, now that something handles it
    }
}
