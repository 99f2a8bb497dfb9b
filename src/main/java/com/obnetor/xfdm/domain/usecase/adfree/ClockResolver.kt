package com.obnetor.xfdm.domain.usecase.adfree

import adfree.ClockReadings
import adfree.Resolution
import adfree.TrustedTimeAnchor
import java.time.Duration

/**
 * Resolves the current trusted time from a stored anchor. Within the same boot the elapsed-realtime
 * counter advances the anchor's server time; otherwise the wall-clock delta is used while it stays
 * within the clock tolerance and the bootstrap jump threshold.
 */
public class ClockResolver internal constructor(
    private val clockTolerance: Duration = Duration.ofMinutes(5),
    private val bootstrapJumpThreshold: Duration = Duration.ofHours(24),
) {

    init {
        require(clockTolerance.isNegative.not()) { "Clock tolerance must not be negative" }
        require(bootstrapJumpThreshold.isNegative.not()) { "Bootstrap jump threshold must not be negative" }
    }

    public fun resolveAgainstAnchor(
        anchor: TrustedTimeAnchor,
        readings: ClockReadings,
    ): Resolution {
        // On the same boot, with the counter not behind the anchor, elapsed realtime is used, so
        // wall-clock changes have no effect. An anchor without a boot marker always takes the
        // wall-clock path.
        if (anchor.bootMarker != null && readings.bootMarker == anchor.bootMarker &&
            readings.elapsedRealtimeMillis >= anchor.elapsedRealtimeMillis
        ) {
            // Integer division floors; for example, 2_999 ms counts as 2 s.
            val elapsedSeconds = (readings.elapsedRealtimeMillis - anchor.elapsedRealtimeMillis) / 1_000L
            return Resolution.Cooldown(anchor.serverIssuedAtEpochSeconds + elapsedSeconds)
        }

        val wallDelta = readings.wallClockEpochSeconds - anchor.wallClockEpochSeconds
        // If the wall clock moved back more than the tolerance (300 s by default) or forward more
        // than 24 h, no time is trusted. A smaller backward move is applied, so the result can
        // fall slightly before the anchor's issued-at.
        if (wallDelta < -clockTolerance.seconds) return Resolution.NoCooldown
        if (wallDelta > bootstrapJumpThreshold.seconds) return Resolution.NoCooldown
        return Resolution.Cooldown(anchor.serverIssuedAtEpochSeconds + wallDelta)
    }

    /**
     * Returns the larger of the given time and the resolved time, or whichever one is present.
     */
    internal fun clampToAnchor(
        epochSeconds: Long?,
        resolved: Resolution,
    ): Long? {
        val bounds = (resolved as? Resolution.Cooldown)?.epochSeconds
        return when {
            bounds == null -> epochSeconds
            epochSeconds == null -> bounds
            else -> maxOf(epochSeconds, bounds)
        }
    }
}
