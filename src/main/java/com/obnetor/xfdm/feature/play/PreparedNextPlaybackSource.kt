/*
 * Holds a ready stream for a key, usable for two minutes of elapsed realtime while it stays
 * playable.
 */
package com.obnetor.xfdm.feature.play

import android.os.SystemClock
import app.brasanex.StreamResult

data class PreparedNextPlaybackSource(
    val key: TimestampKey,
    val source: StreamResult.Ready,
    val preparedAtElapsedRealtimeMillis: Long
) {
    fun isUsableAt(elapsedRealtimeMillis: Long = SystemClock.elapsedRealtime()): Boolean {
        // Example: prepared at 1000 ms, usable from 1000 through 121000 inclusive; earlier
        // readings fail.
        return elapsedRealtimeMillis >= preparedAtElapsedRealtimeMillis &&
            elapsedRealtimeMillis - preparedAtElapsedRealtimeMillis <= PRELOAD_TTL_MS &&
            source.isPlayable()
    }

    private companion object {
        const val PRELOAD_TTL_MS = 2 * 60 * 1000L
    }
}
