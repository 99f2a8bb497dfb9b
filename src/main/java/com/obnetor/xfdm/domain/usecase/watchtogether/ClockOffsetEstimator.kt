/*
 * Estimates how far the server clock is ahead of the local clock from probe samples, trusting the
 * sample with the shortest round trip. Call startSampling, then feed samples through addSample or
 * count rounds through recordRound. Sampling ends once enough samples give a precise enough
 * estimate, or once the sample budget runs out. Until an estimate settles, a provisional one lets
 * estimatedServerTime answer early. shouldResync asks for a new round once the refresh interval
 * has passed since settling.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import java.time.Instant

class ClockOffsetEstimator(private val timing: WatchClockTiming) {
    data class Estimate(val offsetMs: Long, val uncertaintyMs: Long)

    private var settledEstimate: Estimate? = null
    private var provisionalEstimate: Estimate? = null
    private var sampling = false
    private val samples = mutableListOf<ClockSample>()
    private var sampleCount = 0
    private var settledAtMs: Long? = null

    fun startSampling() {
        if (sampling) return
        sampling = true
        samples.clear()
        sampleCount = 0
    }

    fun reset() {
        sampling = false
        samples.clear()
        sampleCount = 0
    }

    val isSampling: Boolean get() = sampling

    val hasRemainingSamples: Boolean
        get() {
            if (!sampling) return false
            // The budget grows by extraSamples once the base count is reached; with
            // samplesPerRound 5 and extraSamples 3, sampling continues until sampleCount reaches
            // 8.
            val limit = timing.samplesPerRound + if (sampleCount >= timing.samplesPerRound) timing.extraSamples else 0
            return sampleCount < limit
        }

    /** Counts a finished probe round and settles once no samples remain. */
    fun recordRound(nowMs: Long) {
        if (!sampling) return
        sampleCount++
        if (!hasRemainingSamples) {
            // A round with no kept samples leaves the previous settled estimate in place but still
            // ends sampling.
            samples.takeIf { it.isNotEmpty() }?.let { settledEstimate = estimateFrom(it) }
            sampling = false
            settledAtMs = nowMs
        }
    }

    fun shouldResync(nowMs: Long): Boolean {
        if (sampling) return false
        // If nothing has ever settled, a resync is always needed.
        val settled = settledAtMs ?: return true
        return nowMs - settled >= timing.refreshIntervalMs
    }

    fun addSample(sample: ClockSample, nowMs: Long) {
        // A negative round trip is dropped without counting toward the budget.
        if (sample.roundTripMs < 0) return
        if (!sampling) {
            // Outside sampling, a sample can only seed the provisional estimate, and only until
            // something has settled.
            if (settledEstimate == null && sample.roundTripMs <= timing.maxRttMs) {
                provisionalEstimate = estimateFrom(listOf(sample))
            }
            return
        }

        // The sample is counted even when its round trip exceeds maxRttMs and it is not kept.
        sampleCount++
        if (sample.roundTripMs <= timing.maxRttMs) samples.add(sample)
        val estimate = samples.takeIf { it.isNotEmpty() }?.let(::estimateFrom)
        if (settledEstimate == null && estimate != null) provisionalEstimate = estimate
        val minimumSatisfied = sampleCount >= timing.samplesPerRound
        if (minimumSatisfied && estimate != null) settledEstimate = estimate
        val precise = estimate?.let { it.uncertaintyMs <= timing.maxUncertaintyMs } == true
        // Sampling stops early when the minimum is met and the estimate is precise; otherwise it
        // runs until the budget is spent.
        if ((minimumSatisfied && precise) || !hasRemainingSamples) {
            sampling = false
            settledAtMs = nowMs
        }
    }

    /**
     * Prefers the settled estimate over the provisional one, and returns null until a usable
     * sample exists.
     */
    fun estimatedServerTime(nowMs: Long): Instant? =
        (settledEstimate ?: provisionalEstimate)?.let { Instant.ofEpochMilli(nowMs + it.offsetMs) }

    fun status(): PositionTrust {
        // Only a settled estimate counts here; a provisional one still yields Unknown.
        val estimate = settledEstimate ?: return PositionTrust.Unknown
        return if (estimate.uncertaintyMs <= timing.maxUncertaintyMs) {
            PositionTrust.Trusted(estimate.uncertaintyMs)
        } else {
            PositionTrust.Untrusted(estimate.uncertaintyMs)
        }
    }

    private fun estimateFrom(samples: List<ClockSample>): Estimate {
        val best = samples.minBy { it.roundTripMs }
        val min = samples.minOf { it.offsetMs }
        val max = samples.maxOf { it.offsetMs }
        // Example: best round trip 40 and kept offsets from 90 to 130 give uncertainty max(20, 20)
        // = 20.
        return Estimate(best.offsetMs, maxOf(best.roundTripMs / 2, (max - min) / 2))
    }
}
