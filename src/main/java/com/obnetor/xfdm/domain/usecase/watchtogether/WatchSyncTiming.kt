/*
 * Default sync tuning: millisecond thresholds, cooldowns and limits, plus the two catch-up rate
 * factors and a seek-lead gain, each replaceable through copy.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class WatchSyncTiming(
    val tickMs: Long = 500L,
    val ignoreMs: Long = 200L,
    val settleMs: Long = 80L,
    val hardSeekMs: Long = 1_000L,
    val hostHardSeekMs: Long = 5_000L,
    val hardSeekCooldownMs: Long = 3_000L,
    val catchUpFaster: Float = 1.03f,
    val catchUpSlower: Float = 0.97f,
    val maxSeekLeadMs: Long = 4_000L,
    val seekLeadGain: Float = 0.7f,
    val seekSettleMinMs: Long = 1_500L
)
