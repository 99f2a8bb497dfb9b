/*
 * Holds the inputs and outcome of one timeline check; a clock correction is wanted exactly when a
 * reason was chosen.
 */
package com.obnetor.xfdm.core.media.danmaku

data class DanmakuTimelineSyncDecision(
    val sampleElapsedMs: Long,
    val observedDeltaMs: Long,
    val expectedDeltaMs: Long,
    val clockErrorMs: Long,
    val absoluteErrorMs: Long? = null,
    val baselineReset: Boolean,
    val reason: DanmakuTimelineSyncReason?,
    val suppressedByStateChange: Boolean = false,
) {
    val shouldCorrectClock: Boolean
        get() = reason != null
}
