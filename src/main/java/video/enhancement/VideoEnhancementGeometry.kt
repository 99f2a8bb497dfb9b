/*
 * Works out the frame sizes reported for diagnostics from the enabled flag, status, input size and
 * viewport size. resolveGeometry first finds the Anime4K upscaled size, then the effect output
 * size, then whether that output is within tolerance of its baseline. scaleToFit supplies the
 * aspect-preserving fit for the output size.
 */
package video.enhancement

import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.player.Anime4kFrameSize
import com.obnetor.xfdm.core.media.player.chooseScalePlan
import com.obnetor.xfdm.core.media.player.Viewport
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The tolerance is relative to the receiver, so a 1920x1080 receiver accepts differences up to
 * 19.2 px in width and 10.8 px in height.
 */
private const val GeometryToleranceRatio = 0.01

/** True when both sides differ by at most 1% of this size's own sides. */
internal fun StatsSnapshot.isWithinTolerance(expected: StatsSnapshot): Boolean =
    abs(width - expected.width) <= width * GeometryToleranceRatio &&
        abs(height - expected.height) <= height * GeometryToleranceRatio

internal fun resolveGeometry(
    enabled: Boolean,
    status: VideoEnhancementStatus,
    input: StatsSnapshot?,
    viewport: StatsSnapshot?,
    viewportFitForAnime4k: Boolean,
): VideoEnhancementReportedGeometry {
    // Only an enabled Anime4kFast status with a known input gets a value; a 960x540 input without
    // viewport fit reports 1920x1080.
    val upscaled =
        if (enabled && status == VideoEnhancementStatus.Anime4kFast && input != null) {
            if (viewportFitForAnime4k && viewport != null) {
                val input4k = Anime4kFrameSize(input.width, input.height)
                val viewport4k = Viewport(viewport.width, viewport.height)
                val plan = chooseScalePlan(input4k, viewport4k).outputSize
                StatsSnapshot(plan.width, plan.height)
            } else {
                StatsSnapshot(input.width * 2, input.height * 2)
            }
        } else {
            null
        }

    // Only these four statuses resize the frame; any other status falls through so that
    // effectOutput equals input.
    val appliesScale =
        enabled && status in setOf(
            VideoEnhancementStatus.Active,
            VideoEnhancementStatus.LanczosOnly,
            VideoEnhancementStatus.Anime4kRestore,
            VideoEnhancementStatus.Anime4kFast,
        )

    val effectOutput =
        when {
            input == null -> null
            !enabled || status == VideoEnhancementStatus.Off || status == VideoEnhancementStatus.Unavailable ->
                input
            // When the viewport is unknown, scaling statuses also fall through to input.
            appliesScale && viewport != null -> scaleToFit(input, viewport)
            else -> input
        }

    // With 960x540 input and a 1920x1080 viewport under Anime4kFast without fit, upscaled is
    // 1920x1080 and the fitted output is 1920x1080, so lanczosNoOp is true.
    val noOpComparisonInput = if (status == VideoEnhancementStatus.Anime4kFast) upscaled else input
    return VideoEnhancementReportedGeometry(
        anime4kUpscaledSize = upscaled,
        effectOutputSize = effectOutput,
        lanczosNoOp =
            if (appliesScale && noOpComparisonInput != null && effectOutput != null) {
                noOpComparisonInput.isWithinTolerance(effectOutput)
            } else {
                null
            },
    )
}

/**
 * It takes the smaller axis ratio so the result fits inside the viewport with its aspect kept;
 * 1920x1080 into 960x960 gives scale 0.5 and 960x540, and each side is clamped to at least 1.
 */
internal fun scaleToFit(input: StatsSnapshot, viewport: StatsSnapshot): StatsSnapshot {
    val scale = minOf(
        viewport.width.toDouble() / input.width.toDouble(),
        viewport.height.toDouble() / input.height.toDouble(),
    )
    return StatsSnapshot(
        width = (input.width.toDouble() * scale).roundToInt().coerceAtLeast(1),
        height = (input.height.toDouble() * scale).roundToInt().coerceAtLeast(1),
    )
}
