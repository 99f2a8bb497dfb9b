/*
 * Supplies a media3 GL effect that resamples frames to the target surface with
 * ViewportLanczosShaderProgram, using the target size as the maximum bounds. It reports a no-op
 * when the input already matches its fitted size within tolerance, so the pass can be skipped.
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
class ViewportLanczosSharpEffect(
    private val targetWidth: Int,
    private val targetHeight: Int
) : GlEffect {

    /**
     * Rejects zero or negative sizes before any shader program is built.
     */
    init {
        require(targetWidth > 0)
        require(targetHeight > 0)
    }

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): BaseGlShaderProgram {
        return ViewportLanczosShaderProgram(
            context = context,
            useHdr = useHdr,
            maxWidth = targetWidth,
            maxHeight = targetHeight
        )
    }

    /**
     * Uses the same fit-and-tolerance test as the bilinear effect.
     */
    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean {
        val fit = fitSize(inputWidth, inputHeight, targetWidth, targetHeight)
        return withinTolerance(inputWidth, inputHeight, fit.width, fit.height)
    }
}
