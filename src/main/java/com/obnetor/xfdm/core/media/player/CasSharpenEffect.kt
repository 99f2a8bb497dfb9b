/*
 * Exposes contrast-adaptive sharpening as a Media3 GlEffect. It checks strength once at
 * construction, builds an SDR-only CasShaderProgram that uses strength as sharpness, and reports
 * itself as a no-op at strength zero.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect

class CasSharpenEffect(
    private val strength: Float,
) : GlEffect {
    init {
        require(strength in 0f..1f)
    }

    override fun toGlShaderProgram(
        context: Context,
        useHdr: Boolean,
    ): BaseGlShaderProgram {
        if (useHdr) {
            // The HDR rejection is wrapped in VideoFrameProcessingException, the exception type
            // GlEffect program creation declares.
            throw VideoFrameProcessingException(CasHdrUnsupportedException())
        }
        return CasShaderProgram(
            context = context,
            useHdr = false,
            sharpness = strength,
        )
    }

    override fun isNoOp(
        inputWidth: Int,
        inputHeight: Int,
    ): Boolean = strength == 0f
}
