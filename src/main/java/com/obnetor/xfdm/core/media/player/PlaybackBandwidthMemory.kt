/*
 * Keeps the most recent bitrate sample with its clock time and returns it, clamped between the
 * floor and the default, until the sample is older than the maximum age.
 */
package com.obnetor.xfdm.core.media.player

import android.os.SystemClock

class PlaybackBandwidthMemory(
    private val defaultBitrate: Long,
    private val minBitrate: Long = 200_000L,
    private val maxSampleAgeMs: Long = 10 * 60_000L,
    private val nowMillis: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var lastSample: Pair<Long, Long>? = null

    @Synchronized fun estimateBitrate(): Long {
        val sample = lastSample ?: return defaultBitrate
        val (sampleBitrate, sampleTime) = sample
        if (nowMillis() - sampleTime > maxSampleAgeMs) return defaultBitrate
        return sampleBitrate.coerceIn(minBitrate, defaultBitrate)
    }

    @Synchronized fun recordSample(bitrate: Long, bytes: Long) {
        // Samples under 512 KiB or with a non-positive bitrate are dropped, and the previous
        // sample is kept.
        if (bitrate <= 0 || bytes < 512L * 1024L) return
        val now = nowMillis()
        lastSample = bitrate to now
    }
}
