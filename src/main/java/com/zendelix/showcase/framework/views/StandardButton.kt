package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/** The app's button. */
open class StandardButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs)
