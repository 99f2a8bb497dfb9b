/*
 * Compares each playback position sample with the previous one to decide whether the danmaku clock
 * needs correcting. Each call replaces the stored sample, so calls must arrive in time order from
 * one player. The first call judges only the absolute position and the engine offset. Later calls
 * predict the movement from elapsed real time and the previous speed, flagging drift beyond a
 * tolerance unless a play state or speed change reset the baseline.
 */
package com.obnetor.xfdm.core.media.danmaku

import kotlin.math.abs
import kotlin.math.roundToLong

class DanmakuTimelineSynchronizer(
    private val driftToleranceMs: Long = 1_500L,
    private val offsetToleranceMs: Long = 800L,
) {
    private var lastSample: TimelineSample? = null

    fun evaluateSync(
        positionMs: Long,
        elapsedRealtimeMs: Long,
        isPlaying: Boolean,
        playbackSpeed: Float,
        allowFirstPositionCorrection: Boolean,
        engineClockMs: Long?,
    ): DanmakuTimelineSyncDecision {
        val sample = TimelineSample(
            positionMs.coerceAtLeast(0L),
            elapsedRealtimeMs,
            isPlaying,
            playbackSpeed.coerceAtLeast(0.25f),
        )
        val previous = lastSample
        lastSample = sample

        // Positive when the engine clock is ahead of the player position; null when no engine
        // clock is supplied.
        val engineOffsetMs = engineClockMs?.minus(sample.positionMs)
        if (previous == null) {
            return DanmakuTimelineSyncDecision(
                sampleElapsedMs = 0L,
                observedDeltaMs = sample.positionMs,
                expectedDeltaMs = 0L,
                clockErrorMs = sample.positionMs,
                absoluteErrorMs = engineOffsetMs,
                baselineReset = true,
                reason = when {
                    // Initial alignment takes precedence over the engine offset check when both
                    // apply.
                    sample.positionMs > driftToleranceMs && allowFirstPositionCorrection ->
                        DanmakuTimelineSyncReason.InitialAlignment

                    engineOffsetMs != null && kotlin.math.abs(engineOffsetMs) > offsetToleranceMs ->
                        DanmakuTimelineSyncReason.EngineClockOffset

                    else -> null
                },
            )
        }

        // Clamped so a realtime clock that goes backwards never yields a negative expected
        // movement.
        val sampleElapsedMs = (sample.elapsedRealtimeMs - previous.elapsedRealtimeMs).coerceAtLeast(0L)
        val observedDeltaMs = sample.positionMs - previous.positionMs
        val baselineReset = sample.isPlaying != previous.isPlaying ||
            abs(sample.playbackSpeed - previous.playbackSpeed) > 0.001f
        // Example: 2,000 ms elapsed at speed 1.5 while playing expects 3,000 ms of movement; an
        // observed 5,000 ms gives a 2,000 ms error, above the 1,500 ms default, so drift is
        // reported.
        val expectedDeltaMs = if (previous.isPlaying && !baselineReset) {
            (sampleElapsedMs * previous.playbackSpeed).roundToLong()
        } else {
            0L
        }
        val clockErrorMs = observedDeltaMs - expectedDeltaMs
        val clockDrift = kotlin.math.abs(clockErrorMs) > driftToleranceMs
        // The engine offset is not checked while the position is stalled during playback.
        val engineOffset = !(sample.positionMs == previous.positionMs && sample.isPlaying) &&
            engineOffsetMs != null && kotlin.math.abs(engineOffsetMs) > offsetToleranceMs

        return DanmakuTimelineSyncDecision(
            sampleElapsedMs = sampleElapsedMs,
            observedDeltaMs = observedDeltaMs,
            expectedDeltaMs = expectedDeltaMs,
            clockErrorMs = clockErrorMs,
            absoluteErrorMs = engineOffsetMs,
            baselineReset = baselineReset,
            reason = when {
                !baselineReset && clockDrift -> DanmakuTimelineSyncReason.ClockDrift
                engineOffset -> DanmakuTimelineSyncReason.EngineClockOffset
                else -> null
            },
            suppressedByStateChange = baselineReset && clockDrift,
        )
    }
}
