/*
 * Works out frame geometry and picks a pass graph. chooseScalePlan fits the input into the
 * viewport while keeping its aspect ratio. It then chooses which upscale stages run and at what
 * sizes, based on the ratio of the fitted size to the input. selectGraphWithinBudget picks Mode A
 * only when its texture estimate fits the byte budget.
 */
package com.obnetor.xfdm.core.media.player

import kotlin.math.min
import kotlin.math.roundToInt

/** Plans the intermediate and target frame sizes for fitting [input] into [viewport]. */
fun chooseScalePlan(input: Anime4kFrameSize, viewport: Viewport): Anime4kModeAGeometry {
    // Uses the smaller axis ratio so the whole frame fits inside the viewport.
    val fitScale = min(
        viewport.width.toDouble() / input.width,
        viewport.height.toDouble() / input.height
    )
    // Rounding may give zero on tiny sizes, so each side is clamped to at least 1.
    val naturalTarget = Anime4kFrameSize(
        width = (input.width * fitScale).roundToInt().coerceAtLeast(1),
        height = (input.height * fitScale).roundToInt().coerceAtLeast(1)
    )
    val standardExceedsWindow = naturalTarget.exceedsScaleRatio(input, 1.2)
    val standard = if (standardExceedsWindow) {
        Anime4kFrameScale.doubled.decorateChain(input)
    } else {
        input
    }
    // Example: 1280x720 into 1920x1080 gives a ratio of 1.5, so the override is 1920x1080.
    // Example: 640x360 gives a ratio of 3.0, so the override is 960x540. Ratios from 2.0 to 2.4
    // inclusive, or of 4.0 and above, yield null.
    val topologyOverride = when {
        naturalTarget.exceedsScaleRatio(input, 1.2) && naturalTarget
            .belowScaleRatio(input, 2.0) -> naturalTarget

        naturalTarget.exceedsScaleRatio(input, 2.4) && naturalTarget
            .belowScaleRatio(input, 4.0) -> {
            Anime4kFrameSize(
                width = (naturalTarget.width / 2.0).roundToInt().coerceAtLeast(1),
                height = (naturalTarget.height / 2.0).roundToInt().coerceAtLeast(1)
            )
        }

        else -> null
    }
    // When there is no override, the standard size from the upscale_m decision is used.
    val selected = topologyOverride ?: standard
    // In the 640x360 case, the selected size is 960x540 and the fitted size is 1920x1080. The
    // ratio of 2.0 turns on the second upscale. In the 1280x720 case the ratio of 1.0 leaves it
    // off.
    val standardHalvesWindow = naturalTarget.exceedsScaleRatio(selected, 1.2)
    return Anime4kModeAGeometry(
        upscaleM = standardExceedsWindow,
        downscaleSize = topologyOverride,
        upscaleS = standardHalvesWindow,
        upscaleSInputSize = selected,
        outputSize = if (standardHalvesWindow) {
            Anime4kFrameScale.doubled.decorateChain(selected)
        } else {
            selected
        }
    )
}

/**
 * True only when both axes exceed the ratio, so growth on one axis alone does not count.
 */
private fun Anime4kFrameSize.exceedsScaleRatio(
    other: Anime4kFrameSize,
    numerator: Double
): Boolean =
    width / other.width.toDouble() > numerator &&
        height / other.height.toDouble() > numerator

/**
 * Strict on both axes, so a ratio exactly equal to the bound fails.
 */
private fun Anime4kFrameSize.belowScaleRatio(
    other: Anime4kFrameSize,
    numerator: Double
): Boolean =
    width / other.width.toDouble() < numerator &&
        height / other.height.toDouble() < numerator

/**
 * Chooses Mode A only when its intermediate textures fit the given budget.
 */
fun selectGraphWithinBudget(
    input: Anime4kFrameSize,
    budgetBytes: Long
): Anime4kCompiledPassPlan {
    // A Mode A estimate exactly equal to the budget still qualifies.
    val modeA = Anime4kModeAGraphs.modeAGraph.takeIf { graph ->
        graph.resolve(input.width, input.height).estimateTextureBytes(8) <= budgetBytes
    }
    return modeA ?: Anime4kRestoreMGraphs.restoreMGraph
}

/**
 * Gives the stable string key for each variant.
 */
fun Anime4kFastGraphVariant.variantToKey(): String = when (this) {
    Anime4kFastGraphVariant.UpscaleS -> "upscale_s"
    Anime4kFastGraphVariant.UpscaleM -> "upscale_m"
}
