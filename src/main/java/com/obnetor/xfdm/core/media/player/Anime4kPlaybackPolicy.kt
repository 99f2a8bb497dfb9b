package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.VideoEnhancementStatus

/**
 * Picks the performance fallback for the current enhancement chain, or null when the
 * previous fallback is already at or beyond it.
 *
 * @param status the enhancement chain currently in use
 * @param graphVariant the fast graph variant currently in use
 * @param previous the fallback already applied
 */
internal fun selectPerfFallback(
  status: VideoEnhancementStatus,
  graphVariant: Anime4kFastGraphVariant,
  previous: Anime4kPerfFallback,
): Anime4kPerfFallback? = when {
  // Branches are tried in order and rely on Anime4kPerfFallback's ordering. Null comes back once
  // previous has reached the level, so each fallback is applied at most once.
  status == VideoEnhancementStatus.Anime4kFast &&
    graphVariant == Anime4kFastGraphVariant.UpscaleM &&
    previous < Anime4kPerfFallback.UpscaleM -> Anime4kPerfFallback.UpscaleM

  status == VideoEnhancementStatus.Anime4kFast &&
    graphVariant == Anime4kFastGraphVariant.UpscaleS &&
    previous < Anime4kPerfFallback.Fast -> Anime4kPerfFallback.Fast

  status == VideoEnhancementStatus.Anime4kRestore &&
    previous < Anime4kPerfFallback.Restore -> Anime4kPerfFallback.Restore

  else -> null
}

/**
 * Compares the averaged frame cost against the video's frame duration. A missing or
 * non-positive frame rate falls back to 24fps; frame rates above the cap never trigger
 * a downgrade.
 *
 * @param slack multiplier on the frame duration budget
 * @param minSamples number of samples required before a decision is made
 * @param snapshot rolling frame-cost statistics
 * @return true when the current grid should step down
 */
internal fun shouldDowngrade(
  snapshot: Anime4kFrameCostSnapshot,
  fps: Float?,
  slack: Double = 1.5,
  minSamples: Int = 24,
): Boolean {
  if (snapshot.samples < minSamples) return false
  // Null, zero, negative and NaN rates all fall back to 24fps.
  val frameRate = (fps ?: 0f).takeIf { it > 0f } ?: DefaultFrameRate
  // Rates above 30fps never trigger a downgrade.
  if (frameRate > PerfFallbackFrameRateCap) return false
  // At 24fps the budget is 1e9/24 ≈ 41.67ms. With slack 1.5 that becomes 62.5ms, so an EWMA above
  // 62.5ms downgrades.
  return snapshot.ewmaNanos > 1e9 / frameRate * slack
}

private const val DefaultFrameRate = 24f

private const val PerfFallbackFrameRateCap = 30f
