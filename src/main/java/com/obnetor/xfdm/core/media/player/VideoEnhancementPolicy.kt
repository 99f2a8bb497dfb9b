/*
 * Stateless helpers for applying video effects. They set a fixed delay before recreating for a new
 * viewport and test the apply reason. They also map apply and recreate requests plus the armed
 * state to a pipeline action, choose the resample kernel from the output pixel count, and derive
 * texture budgets from device memory.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyReason
import kotlin.math.min
import kotlin.math.roundToLong

// ── Recreate debouncing ─────────────────────────────────────────────

fun computeRecreateDelay(
    current: Viewport?,
    requestedViewport: Viewport,
    elapsedMs: Long,
): Long? {
    // Null means no recreate is needed. Any other change waits 500 ms, or 0 ms when elapsedMs is
    // negative; elapsedMs has no other effect.
    if (current == requestedViewport) return null
    if (elapsedMs < 0L) return 0L
    return 500L
}

fun isViewportChangeOnly(
    reason: VideoEnhancementApplyReason,
    userRequested: Boolean,
): Boolean = reason == VideoEnhancementApplyReason.Viewport && !userRequested

fun isViewportOrUserApply(
    reason: VideoEnhancementApplyReason,
    userRequested: Boolean,
): Boolean = reason == VideoEnhancementApplyReason.Viewport ||
    (reason == VideoEnhancementApplyReason.User && userRequested)

fun pipelineActionFor(
    applyRequested: Boolean,
    recreateRequested: Boolean,
    armed: Boolean,
): VideoEffectsPipelineAction = when {
    // A combined apply and recreate request is matched first, so it gives Apply even when armed.
    // Apply alone splits on armed, and recreate alone gives RecreateUnarmed.
    recreateRequested && applyRequested -> VideoEffectsPipelineAction.Apply
    applyRequested && !armed -> VideoEffectsPipelineAction.Apply
    applyRequested && armed -> VideoEffectsPipelineAction.RecreateArmed
    recreateRequested -> VideoEffectsPipelineAction.RecreateUnarmed
    else -> VideoEffectsPipelineAction.Skip
}

fun chooseKernel(viewport: Viewport?, input: Anime4kFastInput?): ViewportResampleKernel {
    if (viewport == null) return ViewportResampleKernel.LanczosSharp
    // Output pixel count: the whole viewport, or the input fitted into it.
    val outputPixels = if (input == null) {
        viewport.width.toLong() * viewport.height
    } else {
        // For example, 1920x1080 into 3840x2160 scales by 2.0 to 8,294,400 pixels, so Separable is
        // chosen. 1920x1080 into 2560x1600 scales by 1.333 to 2560x1440, exactly the limit, so
        // Sharp is chosen.
        val scale = min(
            viewport.width.toDouble() / input.width,
            viewport.height.toDouble() / input.height,
        )
        (input.width * scale).roundToLong().coerceAtLeast(1L) *
            (input.height * scale).roundToLong().coerceAtLeast(1L)
    }
    // Above 2560x1440 output pixels the separable kernel is used.
    if (outputPixels > 3_686_400L) return ViewportResampleKernel.LanczosSeparable
    return ViewportResampleKernel.LanczosSharp
}

// ── Memory tier ────────────────────────────────────────────────────

fun memoryProfile(
    memoryClassMiB: Int,
    totalDeviceMemoryBytes: Long,
    lowRamDevice: Boolean,
    systemLowMemory: Boolean,
): Anime4kTextureBudgetProfile {
    require(memoryClassMiB > 0) { "Memory class must be positive" }
    // A non-positive total falls back to the memory class in bytes, so 256 MiB lands in Under4GiB.
    // lowRamDevice overrides the measured size.
    val measuredTotalMemoryBytes = totalDeviceMemoryBytes.takeIf { it > 0L }
        ?: memoryClassMiB.toLong() * 1024L * 1024L
    val tier = if (lowRamDevice) {
        Anime4kMemoryTier.LowRam
    } else if (measuredTotalMemoryBytes < 4L * 1024L * 1024L * 1024L) {
        Anime4kMemoryTier.Under4GiB
    } else if (measuredTotalMemoryBytes < 8L * 1024L * 1024L * 1024L) {
        Anime4kMemoryTier.From4To8GiB
    } else {
        Anime4kMemoryTier.AtLeast8GiB
    }
    val fastBudget = when (tier) {
        Anime4kMemoryTier.LowRam -> 64L * 1024L * 1024L
        Anime4kMemoryTier.Under4GiB,
        Anime4kMemoryTier.From4To8GiB,
        Anime4kMemoryTier.AtLeast8GiB,
        -> 128L * 1024L * 1024L
    }
    // Restore gets nothing on low-RAM devices or under system low memory. Otherwise it gets 128
    // MiB below 4 GiB and 384 MiB from 4 GiB up. Fast gets 64 MiB only in the LowRam tier and 128
    // MiB in the others.
    val restoreBudget = if (lowRamDevice || systemLowMemory) {
        0L
    } else {
        when (tier) {
            Anime4kMemoryTier.Under4GiB -> 128L * 1024L * 1024L
            Anime4kMemoryTier.LowRam,
            Anime4kMemoryTier.From4To8GiB,
            Anime4kMemoryTier.AtLeast8GiB,
            -> 384L * 1024L * 1024L
        }
    }
    return Anime4kTextureBudgetProfile(
        tier = tier,
        memoryClassMib = memoryClassMiB,
        lowRamDevice = lowRamDevice,
        systemLowMemory = systemLowMemory,
        anime4kRestoreBudgetBytes = restoreBudget,
        anime4kFastBudgetBytes = fastBudget,
    )
}
