/*
 * Turns playback state into a VideoEnhancementPlan. plan handles Off, computes the resample kernel
 * and the fit threshold, and asks decideBypass which Anime4K graph may run only when Anime4K Fast
 * is both enabled and selected. decideBypass returns a reason, a byte estimate and flags, which
 * plan maps to the Restore, Fast, Lanczos and CAS switches. A bypass without Restore goes to
 * buildFallbackState, which picks CAS with Lanczos, Lanczos alone or nothing from the crash
 * recovery stage. The object holds no state, so each result depends only on the arguments.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.PlayerVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementBypassReason
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import kotlin.math.max
import kotlin.math.min

/**
 * Decides which enhancement path (Anime4K Fast, Anime4K Restore, CAS or Lanczos only)
 * applies to the current input, viewport and device state.
 *
 * Texture use is estimated from the resolved graphs and checked against the memory budgets.
 */
object VideoEnhancementPlanner {

    /**
     * Checks the bypass reasons in order (first failure wins):
     *
     *   HDR → ShaderFailure → Performance → input → Restore budget →
     *   Fast bypasses that still allow Restore → UpscaleM graph → default Fast graph
     */
    fun decideBypass(
        input: Anime4kFastInput?,
        viewport: Viewport?,
        isHdr: Boolean,
        fastTextureBudget: Long,
        restoreTextureBudget: Long,
        crashLooping: Boolean,
        crashRecoveryExhausted: Boolean,
        restoreCrashLooping: Boolean,
        initializationFailed: Boolean,
        currentFallbackMode: Anime4kPerfFallback,
    ): Anime4kFastEligibility {
        // Both budgets are checked before any early return, so a negative Fast budget, or a zero
        // or negative Restore budget, throws even for HDR input.
        require(fastTextureBudget >= 0L) { "Anime4K Fast texture budget cannot be negative" }
        require(restoreTextureBudget > 0L) { "Anime4K Restore texture budget must be positive" }

        // HDR, shader initialization failure and a Restore-level performance fallback are decided
        // before input is known. They pass only a bypass reason, so plan routes them to the HDR or
        // stage-based fallback.
        if (isHdr) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.Hdr,
            )
        }
        if (initializationFailed) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.ShaderFailure,
            )
        }
        if (currentFallbackMode == Anime4kPerfFallback.Restore) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.Performance,
            )
        }
        if (input == null || viewport == null) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.InputUnknown,
            )
        }

        val frameRate = input.frameRate
        // A null frame rate is not treated as too high; only a known rate above 30 fps bypasses.
        if (frameRate != null && frameRate > 30f) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.FrameRateTooHigh,
            )
        }
        // The longer side is tested, so portrait input is limited the same way: 1080x1920 passes
        // and 1080x1921 does not.
        if (max(input.width, input.height) > 1920) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.InputTooLarge,
            )
        }

        // Texture bytes of the Restore graph, checked against the Restore budget.
        val frameSize = Anime4kFrameSize(input.width, input.height)
        // The Restore graph is chosen from the frame size and the Restore budget, resolved at the
        // input size, and its estimate is compared with that same budget. It is then reported on
        // every later Restore return.
        val restoreBytes = selectGraphWithinBudget(frameSize, restoreTextureBudget)
            .resolve(input.width, input.height)
            .estimateTextureBytes(8)
        if (restoreBytes > restoreTextureBudget) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.TextureBudget,
                estimatedTextureBytes = restoreBytes,
            )
        }

        // From here on a Fast bypass still lets Restore run.
        if (crashRecoveryExhausted) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.ShaderFailure,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }
        if (currentFallbackMode == Anime4kPerfFallback.Fast) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.Performance,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }
        // A crash loop reports DeviceLimit, while exhausted crash recovery reports ShaderFailure.
        // These checks sit after the Restore budget check, so they offer Restore only when it
        // fits.
        if (crashLooping) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.DeviceLimit,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }

        // The doubled output must fit 3840x2160 in either orientation. For example, 1920x1080
        // gives 3840x2160 and passes, while 1920x1088 gives 3840x2176 and fails on the shorter
        // side.
        val outputWidth = input.width * 2
        val outputHeight = input.height * 2
        if (max(outputWidth, outputHeight) > 3840 || min(outputWidth, outputHeight) > 2160) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.OutputTooLarge,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }

        // Fit factor of the input into the viewport, the smaller of the two ratios. For example,
        // 960x540 into 1920x1080 gives 2.0, which lies inside the 1.2 to 3.0 window that Fast
        // accepts.
        val scale = min(
            viewport.width.toDouble() / input.width,
            viewport.height.toDouble() / input.height,
        )
        // This runs before the upper limit, so a scale of 3.5 with the scale plan's upscaleM flag
        // off reports NotUpscaling, not ScaleTooLarge.
        if (scale <= 1.2 || !chooseScalePlan(frameSize, viewport).upscaleM) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.NotUpscaling,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }
        if (scale > 3.0) {
            return Anime4kFastEligibility(
                bypassReason = VideoEnhancementBypassReason.ScaleTooLarge,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }

        // Records why UpscaleM was not used even when Fast still runs. It is Performance if the
        // current fallback already left UpscaleM, becomes TextureBudget if UpscaleM was tried and
        // did not fit, and stays null if UpscaleM was skipped only for a Restore crash loop.
        var fallbackReason = if (currentFallbackMode == Anime4kPerfFallback.UpscaleM) {
            VideoEnhancementBypassReason.Performance
        } else {
            null
        }

        if (!restoreCrashLooping && currentFallbackMode != Anime4kPerfFallback.UpscaleM) {
            val upscaleMPlan = Anime4kModeAGraphs.buildModeAGraph(frameSize, viewport)
                .resolve(input.width, input.height)
            val upscaleMBytes = upscaleMPlan.estimateTextureBytes(8)
            // Every intermediate and the output texture must stay within 3840x2160.
            val texturesFit = (upscaleMPlan.intermediateSizes + upscaleMPlan.outputSize).all { size ->
                max(size.width, size.height) <= 3840 && min(size.width, size.height) <= 2160
            }
            // UpscaleM wins only when every texture fits and its own estimate is within the Fast
            // budget. That estimate, not the Restore one, is returned.
            if (texturesFit && upscaleMBytes <= fastTextureBudget) {
                return Anime4kFastEligibility(
                    bypassReason = null,
                    estimatedTextureBytes = upscaleMBytes,
                    useFast = true,
                    graphVariant = Anime4kFastGraphVariant.UpscaleM,
                )
            }
            // Keeps Performance if it is already set; otherwise marks the UpscaleM miss as
            // TextureBudget before the UpscaleS graph is tried.
            fallbackReason = fallbackReason ?: VideoEnhancementBypassReason.TextureBudget
        }

        // UpscaleS is a fixed graph, not chosen from the frame or viewport, and is only resolved
        // at the input size.
        val fastBytes = Anime4kUpscaleSGraphs.upscaleSGraph
            .resolve(input.width, input.height)
            .estimateTextureBytes(8)
        // When even UpscaleS exceeds the Fast budget, Restore runs and any earlier UpscaleM reason
        // is kept.
        if (fastBytes > fastTextureBudget) {
            return Anime4kFastEligibility(
                bypassReason = fallbackReason ?: VideoEnhancementBypassReason.TextureBudget,
                estimatedTextureBytes = restoreBytes,
                useRestore = true,
            )
        }

        // Fast graph selected.
        return Anime4kFastEligibility(
            bypassReason = fallbackReason,
            estimatedTextureBytes = fastBytes,
            useFast = true,
        )
    }

    /**
     * The Anime4K path is entered only when the Fast feature flag is on and the mode is
     * Anime4kFast. Otherwise the stage-based fallback runs with the real HDR flag.
     */
    fun plan(
        mode: PlayerVideoEnhancementMode,
        crashRecoveryStage: Int,
        viewport: Viewport?,
        isHdr: Boolean,
        anime4kFastEnabled: Boolean,
        input: Anime4kFastInput?,
        fastTextureBudget: Long,
        restoreTextureBudget: Long,
        crashLooping: Boolean,
        crashRecoveryExhausted: Boolean,
        restoreCrashLooping: Boolean,
        initializationFailed: Boolean,
        currentFallbackMode: Anime4kPerfFallback,
    ): VideoEnhancementPlan {
        // Off returns before the kernel is computed and passes no kernel, Anime4K estimate or
        // reason.
        if (mode == PlayerVideoEnhancementMode.Off) {
            return VideoEnhancementPlan(
                status = VideoEnhancementStatus.Off,
                viewport = viewport,
                useAnime4kRestore = false,
                useAnime4kFast = false,
                useLanczos = false,
                useCas = false,
            )
        }

        val effectiveViewport = viewport
        // With no input or viewport this is false, which leaves CAS on in the Active fallback. For
        // example, 1280x720 into 1920x1080 gives 1.5, which is above 1.2, so CAS is dropped there.
        val scaleAboveFitThreshold = if (input == null || effectiveViewport == null) false else {
            val scaleX = effectiveViewport.width.toDouble() / input.width.toDouble()
            val scaleY = effectiveViewport.height.toDouble() / input.height.toDouble()
            min(scaleX, scaleY) > 1.2
        }
        val kernel = chooseKernel(effectiveViewport, input)

        if (anime4kFastEnabled && mode == PlayerVideoEnhancementMode.Anime4kFast) {
            val eligibility = decideBypass(
                input = input,
                viewport = effectiveViewport,
                isHdr = isHdr,
                fastTextureBudget = fastTextureBudget,
                restoreTextureBudget = restoreTextureBudget,
                crashLooping = crashLooping,
                crashRecoveryExhausted = crashRecoveryExhausted,
                restoreCrashLooping = restoreCrashLooping,
                initializationFailed = initializationFailed,
                currentFallbackMode = currentFallbackMode,
            )

            // A Fast plan also turns on Lanczos with the chosen kernel and the graph variant from
            // eligibility; CAS stays off.
            if (eligibility.useFast) {
                return VideoEnhancementPlan(
                    status = VideoEnhancementStatus.Anime4kFast,
                    viewport = effectiveViewport,
                    useAnime4kRestore = false,
                    useAnime4kFast = true,
                    useLanczos = true,
                    useCas = false,
                    viewportResampleKernel = kernel,
                    anime4kEstimatedTextureBytes = eligibility.estimatedTextureBytes,
                    anime4kBypassReason = eligibility.bypassReason,
                    anime4kFastGraphVariant = eligibility.graphVariant,
                )
            }

            // Fast bypassed. If Restore is eligible, use it before CAS fallback.
            if (eligibility.useRestore) {
                // Restore turns on CAS and Lanczos together and passes no graph variant.
                return VideoEnhancementPlan(
                    status = VideoEnhancementStatus.Anime4kRestore,
                    viewport = effectiveViewport,
                    useAnime4kRestore = true,
                    useAnime4kFast = false,
                    useLanczos = true,
                    useCas = true,
                    viewportResampleKernel = kernel,
                    anime4kEstimatedTextureBytes = eligibility.estimatedTextureBytes,
                    anime4kBypassReason = eligibility.bypassReason,
                )
            }

            // HDR bypass: Lanczos only.
            if (eligibility.bypassReason == VideoEnhancementBypassReason.Hdr) {
                return VideoEnhancementPlan(
                    status = VideoEnhancementStatus.LanczosOnly,
                    viewport = effectiveViewport,
                    useAnime4kRestore = false,
                    useAnime4kFast = false,
                    useLanczos = true,
                    useCas = false,
                    viewportResampleKernel = kernel,
                    anime4kEstimatedTextureBytes = eligibility.estimatedTextureBytes,
                    anime4kBypassReason = eligibility.bypassReason,
                )
            }

            // Non-HDR, no Restore: fall back by crash recovery stage.
            return buildFallbackState(
                stage = crashRecoveryStage,
                viewport = effectiveViewport,
                isHdr = false,
                scaleAboveFitThreshold = scaleAboveFitThreshold,
                estimatedTextureBytes = eligibility.estimatedTextureBytes,
                bypassReason = eligibility.bypassReason,
                kernel = kernel,
            )
        }

        // Reached when Anime4K Fast is disabled or another mode is chosen. No estimate or reason
        // is passed, so buildFallbackState applies its own reason defaults.
        return buildFallbackState(
            stage = crashRecoveryStage,
            viewport = effectiveViewport,
            isHdr = isHdr,
            scaleAboveFitThreshold = scaleAboveFitThreshold,
            kernel = kernel,
        )
    }

    /**
     * Stage 2 or more disables everything. Stage 0 or below on non-HDR content gives Lanczos with
     * CAS, and any other case gives Lanczos alone.
     */
    fun buildFallbackState(
        stage: Int,
        viewport: Viewport?,
        isHdr: Boolean,
        scaleAboveFitThreshold: Boolean,
        estimatedTextureBytes: Long? = null,
        bypassReason: VideoEnhancementBypassReason? = null,
        kernel: ViewportResampleKernel = ViewportResampleKernel.LanczosSharp,
    ): VideoEnhancementPlan {
        // Defaults the reason to EnhancementUnavailable when the caller gave none.
        if (stage >= 2) {
            return VideoEnhancementPlan(
                status = VideoEnhancementStatus.Unavailable,
                viewport = viewport,
                useAnime4kRestore = false,
                useAnime4kFast = false,
                useLanczos = false,
                useCas = false,
                viewportResampleKernel = kernel,
                anime4kEstimatedTextureBytes = estimatedTextureBytes,
                anime4kBypassReason = bypassReason
                    ?: VideoEnhancementBypassReason.EnhancementUnavailable,
            )
        }

        // Negative stages count as stage 0, and HDR blocks CAS at every stage.
        val casAllowed = !isHdr && stage <= 0
        if (casAllowed) {
            // CAS is applied only when the fit scale is not above 1.2; the status stays Active
            // either way.
            return VideoEnhancementPlan(
                status = VideoEnhancementStatus.Active,
                viewport = viewport,
                useAnime4kRestore = false,
                useAnime4kFast = false,
                useLanczos = true,
                useCas = !scaleAboveFitThreshold,
                viewportResampleKernel = kernel,
                anime4kEstimatedTextureBytes = estimatedTextureBytes,
                anime4kBypassReason = bypassReason,
            )
        }
        // Reached for stage 1, or for HDR at stages 0 and 1. For example, stage 1 SDR content with
        // no given reason reports CasFailure.
        return VideoEnhancementPlan(
            status = VideoEnhancementStatus.LanczosOnly,
            viewport = viewport,
            useAnime4kRestore = false,
            useAnime4kFast = false,
            useLanczos = true,
            useCas = false,
            viewportResampleKernel = kernel,
            anime4kEstimatedTextureBytes = estimatedTextureBytes,
            anime4kBypassReason = bypassReason
                ?: if (isHdr) VideoEnhancementBypassReason.Hdr else VideoEnhancementBypassReason.CasFailure,
        )
    }
}
