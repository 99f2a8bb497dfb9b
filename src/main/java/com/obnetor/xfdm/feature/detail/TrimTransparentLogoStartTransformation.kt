/*
 * Coil transformation that removes see-through columns on the left of a logo, so the visible mark
 * starts at x = 0.
 */
package com.obnetor.xfdm.feature.detail

import android.graphics.Bitmap
import android.graphics.Color

import coil3.size.Size
import coil3.transform.Transformation

/** Crops the fully transparent columns at the start of a logo bitmap. */
internal object TrimTransparentLogoStartTransformation : Transformation() {
    /**
     * Alpha at or below 8 counts as transparent, so faint edge pixels are trimmed too.
     */
    private const val ALPHA_THRESHOLD = 8

    /**
     * Including the threshold means results cached under a different threshold are not reused.
     */
    override val cacheKey: String = "TrimTransparentLogoStartTransformation-$ALPHA_THRESHOLD"

    override suspend fun transform(
        input: Bitmap,
        size: Size,
    ): Bitmap {
        val trimStart = input.findFirstOpaqueColumn()
        // Null means every column is transparent and 0 means there is nothing to trim; either way
        // the input is returned unchanged.
        if (trimStart == null || trimStart == 0) {
            return input
        }

        // For example, width 100 and trimStart 12 give an 88-pixel-wide copy that starts at x =
        // 12.
        return Bitmap.createBitmap(input, trimStart, 0, input.width - trimStart, input.height)
    }

    /**
     * Scans column by column and returns the first x where any pixel is above the threshold.
     */
    fun Bitmap.findFirstOpaqueColumn(): Int? {
        for (x in 0 until width) {
            for (y in 0 until height) {
                if (Color.alpha(getPixel(x, y)) > ALPHA_THRESHOLD) {
                    return x
                }
            }
        }

        return null
    }
}
