/*
 * Draws each input frame as a full-frame quad into an output sized by fitSize from the input size
 * and the viewport set at construction. The shader pair is read from assets and compiled once,
 * configure fixes the output size, and each drawFrame binds the input to unit 0, sets its
 * filtering and draws. GL and asset errors are rethrown as VideoFrameProcessingException, with the
 * frame timestamp during drawing.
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

/**
 * Resamples frames to fit the player viewport with linear texture filtering.
 */
class ViewportResampleShaderProgram(
    context: Context,
    useHdr: Boolean,
    private val viewportWidth: Int,
    private val viewportHeight: Int,
) : BaseGlShaderProgram(useHdr, 1) {
    /**
     * The readAsset results are passed to GlProgram as shader source text.
     */
    private val glProgram: GlProgram = try {
        GlProgram(
            readAsset(context, "xfdm_shaders/viewport_lanczos_sharp_vertex.glsl"),
            readAsset(context, "xfdm_shaders/viewport_bilinear_fragment.glsl"),
        )
    } catch (e: IOException) {
        throw VideoFrameProcessingException(e)
    } catch (e: GlUtil.GlException) {
        throw VideoFrameProcessingException(e)
    }

    init {
        glProgram.setBufferAttribute(
            "aFramePosition",
            GlUtil.getNormalizedCoordinateBounds(),
            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
        )
    }

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        return fitSize(inputWidth, inputHeight, viewportWidth, viewportHeight)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            glProgram.use()
            glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)

            // Linear min and mag filters are set on the input texture itself, on the same unit 0
            // that the sampler uniform names. The change therefore stays on that texture after
            // this draw.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexId)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )

            glProgram.bindAttributesAndUniforms()
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GlUtil.checkGlError()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    /**
     * The base class is released before the program object is deleted.
     */
    override fun release() {
        super.release()
        try {
            glProgram.delete()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }

    companion object
}
