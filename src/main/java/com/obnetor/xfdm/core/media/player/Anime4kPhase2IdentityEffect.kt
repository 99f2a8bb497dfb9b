/*
 * Builds an Anime4K multi-pass shader program for Media3 from the default chain in
 * ShaderChainRegistry. Each pass in the chain becomes an Anime4kSamplerPass whose GLSL asset paths
 * are looked up by the pass definition's id. No planSelector is supplied, so the same compiled
 * chain is used for every input size.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

@OptIn(UnstableApi::class)
class Anime4kPhase2IdentityEffect(
    private val shaderAssetsByPassId: Map<String, Anime4kSamplerPassAssets> = DEFAULT_SHADER_ASSETS,
) : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        return Anime4kMultiPassShaderProgram(
            context = context,
            useHdr = useHdr,
            compiledPlan = ShaderChainRegistry.defaultChain,
            passFactory = { passContext, definition ->
                createPass(passContext, definition)
            },
        )
    }

    private fun createPass(
        context: Context,
        definition: Anime4kPassDefinition,
    ): FrameProcessor {
        // A pass id missing from the map throws IllegalArgumentException when passes are first
        // built, which is during the first queued frame, and the shader program reports it through
        // its error listener.
        val shaderAssets = requireNotNull(shaderAssetsByPassId[definition.id]) {
            "Missing shader assets for pass ${definition.id}"
        }
        return Anime4kSamplerPass(
            context = context,
            definition = definition,
            assets = shaderAssets,
        )
    }

    private companion object {
        /**
         * Both ids share one vertex shader and differ only in their fragment shader.
         */
        val DEFAULT_SHADER_ASSETS = mapOf(
            "copy" to Anime4kSamplerPassAssets(
                vertexShaderAssetPath = "xfdm_shaders/anime4k/multi_pass_vertex.glsl",
                fragmentShaderAssetPath =
                    "xfdm_shaders/anime4k/phase2_copy_fragment.glsl",
            ),
            "identity" to Anime4kSamplerPassAssets(
                vertexShaderAssetPath = "xfdm_shaders/anime4k/multi_pass_vertex.glsl",
                fragmentShaderAssetPath =
                    "xfdm_shaders/anime4k/phase2_identity_fragment.glsl",
            ),
        )
    }
}
