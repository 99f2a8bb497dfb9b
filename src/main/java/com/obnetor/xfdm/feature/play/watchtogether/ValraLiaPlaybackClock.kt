/*
 * Estimates the local playback position from room snapshots. prepare must come first, because sync
 * clears the clock whenever the open room's epoch differs from the prepared one. A Ready sync with
 * a new revision anchors the position and time, and currentPositionMs then moves forward by
 * elapsed monotonic time times speed.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState

internal class ValraLiaPlaybackClock {
    private var mediaEpoch: Long? = null
    /**
     * Revision last anchored; null forces the next Ready sync to re-anchor.
     */
    private var expectedRevision: Long? = null
    private var positionMs: Long = 0L
    private var lastSyncMs: Long = 0L
    private var playing: Boolean = false
    private var durationMs: Long = 0L
    private var speed: Float = 1.0f

    fun sync(snapshot: ValraLiaState, preparation: SyncState, targetMs: Long?, monotonicMs: Long) {
        val open = snapshot as? ValraLiaState.ValraLiaOpen
        // A closed room or a different epoch drops the clock rather than reuse a stale anchor.
        if (open == null || open.mediaEpoch != mediaEpoch) {
            clear()
            return
        }
        // When not ready, the clock freezes in place and forgets the revision, so readiness
        // returning re-anchors even at the same revision.
        if (preparation !is SyncState.Ready || targetMs == null) {
            freeze(monotonicMs)
            expectedRevision = null
            return
        }

        durationMs = preparation.seekLimitMs
        // A repeated revision leaves the running interpolation alone.
        if (expectedRevision == open.revision) return

        expectedRevision = open.revision
        // Example: a target of 95000 with a seek limit of 90000 anchors at 90000.
        positionMs = targetMs.coerceIn(0L, durationMs)
        lastSyncMs = monotonicMs
        playing = open.transport == ValraLiaTransport.Playing
        speed = open.playbackRate.value
    }

    /** Stops interpolation, keeping the current position. */
    fun freeze(monotonicMs: Long) {
        // Captures the interpolated position first, so freezing does not jump back to the last
        // anchor.
        currentPositionMs(monotonicMs)?.let { positionMs = it }
        lastSyncMs = monotonicMs
        playing = false
    }

    fun prepare(epoch: Long, monotonicMs: Long) {
        mediaEpoch = epoch
        expectedRevision = null
        positionMs = 0L
        lastSyncMs = monotonicMs
        playing = false
    }

    /**
     * Null only before prepare or after clear.
     */
    fun currentPositionMs(monotonicMs: Long): Long? {
        if (mediaEpoch == null) return null
        if (!playing) return positionMs
        // Example: anchor 10000, speed 1.5, 2000 ms elapsed gives 13000, then the result is
        // clamped.
        val elapsed = (monotonicMs - lastSyncMs) * speed
        // Widens the bound to at least the anchor, so the range for coerceIn stays valid when
        // durationMs is below positionMs.
        val upperBound = durationMs.coerceAtLeast(positionMs)
        return (positionMs + elapsed.toLong()).coerceIn(0L, upperBound)
    }

    /**
     * Keeps positionMs, but currentPositionMs returns null until prepare runs again.
     */
    fun clear() {
        mediaEpoch = null
        expectedRevision = null
        playing = false
    }
}
