/*
 * Wraps the Anime4K restore-M multi-pass shader pipeline as a Media3 GlEffect for SDR frames. When
 * asked for a shader program, toGlShaderProgram rejects HDR. It then builds an
 * Anime4kMultiPassShaderProgram on the fixed restoreMGraph plan and hands it callbacks from this
 * class: an optional plan selector keyed on frame size, a factory that turns each pass definition
 * into an Anime4kSamplerPass using the asset map, and a validator for resolved plans. The one
 * positive textureBudgetBytes value drives both the size-based graph selection and the texture
 * budget check.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

@OptIn(UnstableApi::class)
class Anime4kRestoreMEffect(
    private val textureBudgetBytes: Long,
    private val includeLegacyDering: Boolean = false,
    private val shaderAssetsByPassId: Map<String, Anime4kSamplerPassAssets> = defaultShaderAssets,
    private val frameQueuedListener: ((Long) -> Unit)? = null
) : GlEffect {
    init {
        // A zero or negative budget fails here with IllegalArgumentException, so the budget
        // comparisons below never run against a non-positive limit.
        require(textureBudgetBytes > 0) { "Anime4K texture budget must be positive" }
    }

    override fun toGlShaderProgram(
        context: Context,
        useHdr: Boolean
    ): GlShaderProgram {
        if (useHdr) {
            // Thrown before any shader program or pass is built, so nothing is allocated for HDR
            // input.
            throw Anime4kRestoreHdrUnsupportedException()
        }
        return Anime4kMultiPassShaderProgram(
            context = context,
            useHdr = true,
            compiledPlan = Anime4kRestoreMGraphs.restoreMGraph,
            planSelector = if (includeLegacyDering) {
                { frameWidth: Int, frameHeight: Int -> createPass(frameWidth, frameHeight) }
            } else {
                null
            },
            passFactory = { passContext: Context, definition: Anime4kPassDefinition ->
                createPassProgram(passContext, definition)
            },
            validateResolvedPlan = { plan: Anime4kResolvedPassPlan -> checkTextureBudget(plan) },
            onFrameTimestamp = frameQueuedListener
        )
    }

    /**
     * Chooses a graph for the given frame size through selectGraphWithinBudget, under the same
     * byte budget that checkTextureBudget enforces.
     */
    private fun createPass(frameWidth: Int, frameHeight: Int): Anime4kCompiledPassPlan {
        return selectGraphWithinBudget(
            input = Anime4kFrameSize(frameWidth, frameHeight),
            budgetBytes = textureBudgetBytes
        )
    }

    private fun createPassProgram(
        context: Context,
        definition: Anime4kPassDefinition
    ): Anime4kSamplerPass {
        // Assets are looked up by pass id, so a pass whose id has no entry in shaderAssetsByPassId
        // fails with IllegalArgumentException when its program is created.
        val assets = shaderAssetsByPassId[definition.id]
            ?: throw IllegalArgumentException("Missing shader assets for pass ${definition.id}")
        return Anime4kSamplerPass(
            context = context,
            definition = definition,
            assets = assets
        )
    }

    private fun checkTextureBudget(plan: Anime4kResolvedPassPlan) {
        // The estimate is taken for textureSlots (8) slots; only an estimate strictly above the
        // budget throws, so one exactly equal to textureBudgetBytes is accepted.
        val estimatedBytes = plan.estimateTextureBytes(textureSlots)
        if (estimatedBytes > textureBudgetBytes) {
            throw Anime4kFastIneligibleException(Anime4kFastIneligibleReason.TextureBudget)
        }
    }

    private companion object {
        const val textureSlots = 8

        /**
         * Holds one entry per pass of Anime4kModeAGraphs.modeAGraph, keyed by pass id. Every pass
         * shares the multi-pass vertex shader, and its fragment shader is named after its id: id X
         * maps to xfdm_shaders/anime4k/X.glsl.
         */
        val defaultShaderAssets: Map<String, Anime4kSamplerPassAssets> = buildMap {
            Anime4kModeAGraphs.modeAGraph.passes.forEach { pass ->
                put(
                    pass.definition.id,
                    Anime4kSamplerPassAssets(
                        vertexShaderAssetPath = "xfdm_shaders/anime4k/multi_pass_vertex.glsl",
                        fragmentShaderAssetPath = "xfdm_shaders/anime4k/${pass.definition.id}.glsl"
                    )
                )
            }
        }
    }
}
