package com.zendelix.showcase.framework.views

import android.content.Context
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Shows that a screen is busy loading, or nothing when it is idle. */
open class LoadingStateView(context: Context) : FrameLayout(context) {

    enum class State { BUSY, IDLE }

    private val progress = ProgressBar(context).also { addView(it) }

    var state: State = State.IDLE
        set(value) {
            field = value
            progress.visibility = if (value == State.BUSY) VISIBLE else GONE
        }

    init {
        state = State.IDLE
    }
}
