/*
 * Converts density-independent pixels to pixels with the display's density.
 */
package com.zendelix.framework.util

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtils {

    /** [dp] density-independent pixels in pixels of [context]'s display. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPxFloat(context, dp).roundToInt()

    /**
     * At density 2.75, 10 dp is 27.5 px, which dpToPx rounds to 28.
     */
    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
