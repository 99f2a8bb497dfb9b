/*
 * Runs a single-pass sharpening shader over each video frame in a Media3 effect chain, keeping the
 * output the same size as the input. The constructor compiles the shader pair from assets and sets
 * the sharpness uniform once. configure then sets the texel step from the input size, and each
 * drawFrame binds the input texture and draws a full-frame quad. GL and asset failures surface as
 * VideoFrameProcessingException.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.opengl.GLES20

import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram

import java.io.IOException

class CasShaderProgram(
    context: Context,
    useHdr: Boolean,
    sharpness: Float,
) : BaseGlShaderProgram(useHdr, 1) {
    private val glProgram: GlProgram = try {
        GlProgram(context, "xfdm_shaders/cas_vertex.glsl", "xfdm_shaders/cas_fragment.glsl")
    } catch (e: IOException) {
        throw VideoFrameProcessingException(e)
    } catch (e: GlUtil.GlException) {
        throw VideoFrameProcessingException(e)
    }

    init {
        glProgram.setBufferAttribute(
            "aFramePosition",
            GlUtil.getNormalizedCoordinateBounds(),
            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE
        )
        glProgram.setFloatUniform("uSharpness", sharpness)
    }

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        try {
            // Texel size is one over each dimension, so 1920x1080 gives about (0.000521,
            // 0.000926). The value is only stored here and is uploaded by
            // bindAttributesAndUniforms in drawFrame.
            val texelSize = floatArrayOf(1f / inputWidth.toFloat(), 1f / inputHeight.toFloat())
            glProgram.setFloatsUniform("uTexelSize", texelSize)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
        return Size(inputWidth, inputHeight)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            glProgram.use()
            glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            glProgram.bindAttributesAndUniforms()
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GlUtil.checkGlError()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    override fun release() {
        // The base class is released before the program object is deleted.
        super.release()
        try {
            glProgram.delete()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }

    companion object
}
