/*
 * GL shader pass that resamples each frame with a Lanczos-style fragment shader to the largest
 * size that fits within maxWidth by maxHeight. The program is compiled once from two assets, with
 * the kernel table inlined. On each new input size, configure sets the size, ratio, half-extent
 * and sigmoid uniforms. drawFrame then samples the input texture over a full-screen quad. IO and
 * GL errors surface as VideoFrameProcessingException.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.opengl.GLES20
import androidx.annotation.OptIn
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import java.io.IOException

@OptIn(UnstableApi::class)
class ViewportLanczosShaderProgram(
    context: Context,
    useHdr: Boolean,
    private val maxWidth: Int,
    private val maxHeight: Int
) : BaseGlShaderProgram(useHdr, /* texturePoolCapacity= */ 1) {

    /**
     * Property initializers run in declaration order, so program exists before the init block
     * below sets its attribute and uniforms.
     */
    private val program: GlProgram = try {
        GlProgram(
            readAsset(context, "xfdm_shaders/viewport_lanczos_sharp_vertex.glsl"),
            applyKernelLut(
                readAsset(context, "xfdm_shaders/viewport_lanczos_sharp_fragment.glsl")
            )
        )
    } catch (e: IOException) {
        throw VideoFrameProcessingException(e)
    } catch (e: GlUtil.GlException) {
        throw VideoFrameProcessingException(e)
    }

    init {
        program.setBufferAttribute(
            "aFramePosition",
            GlUtil.getNormalizedCoordinateBounds(),
            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE
        )
        program.setFloatUniform("uRadius", 3.2383156f)
        program.setFloatUniform("uAntiRinging", 0.7f)
    }

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        val output = fitSize(inputWidth, inputHeight, maxWidth, maxHeight)
        // Source pixels per output pixel. For example, 3840x2160 into a 1920x1080 box gives 2.0 on
        // both axes, while 1280x720 into the same box gives about 0.667.
        val widthRatio = inputWidth.toFloat() / output.width
        val heightRatio = inputHeight.toFloat() / output.height
        try {
            program.setFloatsUniform(
                "uInputSize",
                floatArrayOf(inputWidth.toFloat(), inputHeight.toFloat())
            )
            program.setFloatsUniform(
                "uSrcPerDst",
                floatArrayOf(widthRatio, heightRatio)
            )
            // Each axis gets its own half-extent: the value tapsForScale returns for that axis's
            // ratio.
            program.setFloatsUniform(
                "uHalfExtent",
                floatArrayOf(
                    LanczosKernel.INSTANCE.tapsForScale(widthRatio.toDouble()).toFloat(),
                    LanczosKernel.INSTANCE.tapsForScale(heightRatio.toDouble()).toFloat()
                )
            )
            // The flag is 1 only when both axes are upscaled, as in the 0.667 example. Any
            // downscaled or unchanged axis makes it 0.
            program.setFloatUniform("uSigmoid", if (bothBelowOne(widthRatio, heightRatio)) 1f else 0f)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
        return output
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            program.use()
            program.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0)
            program.bindAttributesAndUniforms()
            // Four vertices drawn as a triangle strip cover the normalized quad set in init, so
            // every output pixel is written.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, /* first= */ 0, /* count= */ 4)
            GlUtil.checkGlError()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    override fun release() {
        // Base resources are released before the program is deleted. A GL failure during deletion
        // is rethrown as VideoFrameProcessingException.
        super.release()
        try {
            program.delete()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }
}
