/*
 * Makes new bitmaps from existing ones, mirrored or recoloured, without drawing on the source.
 */
package com.zendelix.showcase.framework.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorInt

object BitmapUtils {

    /** [bitmap] mirrored left to right. */
    @JvmStatic
    fun flip(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { preScale(-1f, 1f) }, true)

    /** [bitmap]'s shape in [color]. */
    @JvmStatic
    fun tint(bitmap: Bitmap, @ColorInt color: Int): Bitmap {
        // ARGB_8888 keeps the alpha channel that the source's shape depends on.
        val tinted = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // SRC_IN keeps the source's alpha and replaces its colours with color, so a black icon on
        // transparent becomes, say, a red icon on transparent.
        Canvas(tinted).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
        return tinted
    }
}
