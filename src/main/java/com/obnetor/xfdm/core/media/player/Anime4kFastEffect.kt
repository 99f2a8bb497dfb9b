/*
 * Builds a Media3 GL effect that upscales video with a multi-pass Anime4K shader graph, and
 * rejects HDR input and any plan that is too large for the device. toGlShaderProgram gives the
 * multi-pass program the fixed UpscaleS graph, a plan selector keyed on frame size (only for
 * UpscaleM), a factory that builds a sampler pass for each pass definition, and a validation hook.
 * The hook checks each resolved plan against texture-size limits and the byte budget. Every
 * rejection is an Anime4kFastIneligibleException that carries a reason.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.opengl.GLES20
import androidx.annotation.OptIn
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import kotlin.math.max
import kotlin.math.min

@OptIn(UnstableApi::class)
class Anime4kFastEffect(
    private val maxTextureBudgetBytes: Long,
    private val viewport: Viewport? = null,
    private val graphVariant: Anime4kFastGraphVariant = Anime4kFastGraphVariant.UpscaleS,
    private val onAllocatedTextureBytesChanged: (Long) -> Unit = {},
    private val shaderAssetsByPassId: Map<String, Anime4kSamplerPassAssets> = emptyMap(),
    private val maxTextureSizeProvider: () -> Int = Companion::queryMaximumTextureSize,
    private val planListener: ((Anime4kResolvedPassPlan) -> Unit)? = null,
    private val frameQueuedListener: ((Long) -> Unit)? = null,
) : GlEffect {

    // UpscaleM compiles its plan from the frame size plus the viewport, so it needs a viewport;
    // UpscaleS never reads the viewport.
    init {
        require(graphVariant != Anime4kFastGraphVariant.UpscaleM || viewport != null) {
            "Mode A requires the playback viewport"
        }
        require(maxTextureBudgetBytes > 0L) { "Anime4K texture budget must be positive" }
    }

    // HDR is refused before any GL work is done. For UpscaleS, planSelector stays null and only
    // the fixed graph is used; for UpscaleM, the init check ensures requireNotNull finds a
    // viewport. Validation runs before planListener, so the listener only sees plans that passed.
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        if (useHdr) throw Anime4kFastIneligibleException(Anime4kFastIneligibleReason.Hdr)
        return Anime4kMultiPassShaderProgram(
            context = context,
            useHdr = true,
            compiledPlan = Anime4kUpscaleSGraphs.upscaleSGraph,
            planSelector = graphVariant
                .takeIf { it == Anime4kFastGraphVariant.UpscaleM }
                ?.let { graph ->
                    { width: Int, height: Int ->
                        graph.compile(Anime4kFrameSize(width, height), requireNotNull(viewport))
                    }
                },
            passFactory = ::createPassProgram,
            validateResolvedPlan = { plan ->
                validatePlan(plan)
                planListener?.invoke(plan)
            },
            onAllocatedTextureBytesChanged = onAllocatedTextureBytesChanged,
            onFrameTimestamp = frameQueuedListener,
        )
    }

    // When the map is non-empty it must cover every pass id; a missing id throws instead of
    // falling back to the bundled assets.
    private fun createPassProgram(passContext: Context, definition: Anime4kPassDefinition): FrameProcessor {
        // Without explicit assets, shaders are loaded from the bundled asset folder by pass id.
        val assets = if (shaderAssetsByPassId.isEmpty()) {
            Anime4kSamplerPassAssets(
                "xfdm_shaders/anime4k/multi_pass_vertex.glsl",
                "xfdm_shaders/anime4k/${definition.id}.glsl"
            )
        } else {
            requireNotNull(shaderAssetsByPassId[definition.id]) {
                "Missing shader assets for pass ${definition.id}"
            }
        }
        return Anime4kSamplerPass(passContext, definition, assets)
    }

    // Sides are compared as longer and shorter, so a portrait 2160x3840 texture passes while
    // 3840x2200 fails.
    private fun validatePlan(plan: Anime4kResolvedPassPlan) {
        // The default provider reads GL state, so it needs a current GL context.
        val maxTextureSize = maxTextureSizeProvider()
        require(maxTextureSize > 0) { "GL maximum texture size must be positive" }
        // Every texture must fit the GL limit and stay within 3840x2160.
        (plan.intermediateSizes + plan.outputSize).forEach { size ->
            if (
                size.width > maxTextureSize ||
                size.height > maxTextureSize ||
                max(size.width, size.height) > 3840 ||
                min(size.width, size.height) > 2160
            ) throw Anime4kFastIneligibleException(Anime4kFastIneligibleReason.TextureSize)
        }
        // At 8 bytes per pixel, a single 3840x2160 texture already counts 66,355,200 bytes.
        if (plan.estimateTextureBytes(BYTES_PER_RGBA16F_PIXEL) > maxTextureBudgetBytes) {
            throw Anime4kFastIneligibleException(Anime4kFastIneligibleReason.TextureBudget)
        }
    }

    companion object {
        /**
         * RGBA16F holds four 16-bit channels of 2 bytes each.
         */
        private const val BYTES_PER_RGBA16F_PIXEL = 8

        fun queryMaximumTextureSize(): Int {
            val values = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, values, 0)
            GlUtil.checkGlError()
            return values[0]
        }
    }
}
