package com.zendelix.framework.util

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtils {

    /** [dp] density-independent pixels in pixels of [context]'s display. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
