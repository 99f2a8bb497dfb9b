/*
 * Runs one shader pass over a full-frame quad. It builds a GlProgram from the given vertex and
 * fragment shader assets. For each frame it binds each input texture to the texture unit matching
 * the input's index in the pass definition, then draws four vertices as a triangle strip. Both
 * configure and processFrame require exactly one entry per declared input. Asset and GL failures
 * surface as VideoFrameProcessingException.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.UnstableApi
import java.io.IOException

@OptIn(UnstableApi::class)
class Anime4kSamplerPass(
  context: Context,
  private val definition: Anime4kPassDefinition,
  assets: Anime4kSamplerPassAssets,
) : FrameProcessor {
  private val program: GlProgram

  /**
   * Set before delete is attempted, so any later release call returns at once, even after a delete
   * that threw.
   */
  private var released = false

  init {
    program =
      try {
        GlProgram(context, assets.vertexShaderAssetPath, assets.fragmentShaderAssetPath)
      } catch (exception: IOException) {
        throw VideoFrameProcessingException(exception)
      } catch (exception: GlUtil.GlException) {
        throw VideoFrameProcessingException(exception)
      }

    // Binds the normalized quad corner positions once, since every frame draws the same geometry.
    program.setBufferAttribute(
      "aFramePosition",
      GlUtil.getNormalizedCoordinateBounds(),
      GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
    )
  }

  @Throws(VideoFrameProcessingException::class)
  override fun processFrame(inputTextureIds: IntArray, timestamp: Long) {
    // A count mismatch throws IllegalArgumentException, which the catch below does not wrap.
    require(inputTextureIds.size == definition.inputs.size) {
      "Pass ${definition.id} received ${inputTextureIds.size} textures for ${definition.inputs.size} inputs"
    }

    try {
      program.use()
      // Input i is sampled from texture unit i.
      definition.inputs.forEachIndexed { inputIndex, input ->
        program.setSamplerTexIdUniform(input.samplerUniform, inputTextureIds[inputIndex], inputIndex)
      }
      program.bindAttributesAndUniforms()
      // Uses the same index as the sampler uniforms, so input i is always on unit GL_TEXTURE0 + i
      // with its definition's min/mag filter.
      definition.inputs.forEachIndexed { inputIndex, input ->
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + inputIndex)
        GlUtil.bindTexture(
          GLES20.GL_TEXTURE_2D,
          inputTextureIds[inputIndex],
          input.filter.toGlFilter(),
        )
      }
      // Four strip vertices cover the quad set up in init.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, /* first= */ 0, /* count= */ 4)
      GlUtil.checkGlError()
    } catch (exception: GlUtil.GlException) {
      throw VideoFrameProcessingException(exception, timestamp)
    }
  }

  override fun configure(inputSizes: List<Anime4kFrameSize>, outputSize: Anime4kFrameSize) {
    require(inputSizes.size == definition.inputs.size) {
      "Pass ${definition.id} received ${inputSizes.size} sizes for ${definition.inputs.size} inputs"
    }

    // Only the number of input sizes is checked and none is uploaded; IfPresent lets shaders
    // without uOutputSize still be configured.
    program.setFloatsUniformIfPresent(
      "uOutputSize",
      floatArrayOf(outputSize.width.toFloat(), outputSize.height.toFloat()),
    )
  }

  override fun release() {
    if (released) {
      return
    }

    released = true
    try {
      program.delete()
    } catch (exception: GlUtil.GlException) {
      throw VideoFrameProcessingException(exception)
    }
  }

  private fun Anime4kTextureFilter.toGlFilter(): Int =
    when (this) {
      Anime4kTextureFilter.Linear -> GLES20.GL_LINEAR
      Anime4kTextureFilter.Nearest -> GLES20.GL_NEAREST
    }

  private companion object
}
