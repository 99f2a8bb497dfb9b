package com.obnetor.xfdm.core.media.player

import androidx.media3.common.util.UnstableApi

/**
 * One vertex and fragment shader pair per pass, loaded by GlProgram.
 */
@OptIn(UnstableApi::class)
data class Anime4kSamplerPassAssets(
  /** Vertex shader path relative to src/main/assets. */
  val vertexShaderAssetPath: String,
  /** Fragment shader path relative to src/main/assets. */
  val fragmentShaderAssetPath: String,
)
