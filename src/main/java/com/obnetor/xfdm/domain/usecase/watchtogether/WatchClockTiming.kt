/*
 * Defaults for clock sampling: per-round and extra sample counts, millisecond limits and refresh
 * interval.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class WatchClockTiming(
    val samplesPerRound: Int = 3,
    val maxRttMs: Long = 1_500,
    val maxUncertaintyMs: Long = 250,
    val extraSamples: Int = 2,
    val refreshIntervalMs: Long = 300_000,
)
