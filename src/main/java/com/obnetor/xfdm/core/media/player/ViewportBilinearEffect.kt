/*
 * Supplies a media3 GL effect that resamples frames to fit a target surface by way of
 * ViewportResampleShaderProgram. It reports itself as a no-op when the input already matches its
 * fitted size within tolerance, so the resampling pass can be skipped.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect

/**
 * @param targetWidth Final output surface width.
 * @param targetHeight Final output surface height.
 */
@OptIn(UnstableApi::class)
class ViewportBilinearEffect(
    private val targetWidth: Int,
    private val targetHeight: Int
) : GlEffect {

    /**
     * Both dimensions must be positive, so the fit calculation never divides by zero or targets an
     * empty surface.
     */
    init {
        require(targetWidth > 0)
        require(targetHeight > 0)
    }

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): BaseGlShaderProgram {
        return ViewportResampleShaderProgram(
            context = context,
            useHdr = useHdr,
            viewportWidth = targetWidth,
            viewportHeight = targetHeight
        )
    }

    /**
     * Fits the input into the target, then compares that size with the input. If they are close
     * enough, the input already fits.
     */
    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean {
        val fit = fitSize(inputWidth, inputHeight, targetWidth, targetHeight)
        return withinTolerance(inputWidth, inputHeight, fit.width, fit.height)
    }
}
