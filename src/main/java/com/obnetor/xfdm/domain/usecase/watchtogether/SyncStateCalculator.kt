/*
 * Derives the watch-together sync status and the current playback position from a session
 * snapshot. evaluate first checks that the session is open, then whether epoch-matching local
 * media failed or differs in identity, then whether the durations agree, and finally how long
 * loading has taken. computePositionMs extrapolates the shared position from the snapshot's anchor
 * and clamps it to the known duration.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import numeric.LongBounds
import app.valralia.PlaybackCommand
import app.valralia.ValraLiaState

object SyncStateCalculator {

    fun evaluate(
        snapshot: ValraLiaState,
        canConfirm: Boolean,
        localMedia: WatchLocalMedia?,
        waitedMs: Long,
    ): SyncState {
        val open = snapshot as? ValraLiaState.ValraLiaOpen ?: return SyncState.NotApplicable
        val epoch = open.mediaEpoch

        // Local media from a different epoch is ignored, so the call falls through to the loading
        // or timeout branch.
        val media = localMedia?.takeIf { it.mediaEpoch == epoch }
        if (media != null) {
            if (media.failed) return SyncState.LoadFailed(epoch)
            if (media.mismatch) return SyncState.IdentityMismatch(epoch)
            if (media.contentIdentity != open.contentIdentity ||
                media.timelineRevision != open.timelineRevision
            ) {
                return SyncState.IdentityMismatch(epoch)
            }
        }

        // Only local durations between 1 ms and 12 hours are trusted.
        val local = media?.durationMs?.takeIf { it in 1L..43_200_000L }
        if (local != null) {
            val room = open.durationMs
            if (room != null) {
                // Durations within 2,000 ms count as the same, so a local 100,000 and a room
                // 101,500 give Ready(101500, 100000).
                if (abs(local - room) > 2_000L) return SyncState.DurationMismatch(local, room)
                return SyncState.Ready(room, minOf(local, room))
            }
            // When the room has no duration yet, a caller allowed to confirm proposes the local
            // duration and every other caller waits for the host.
            if (canConfirm) {
                return SyncState.NeedsConfirm(
                    PlaybackCommand.ConfirmMedia(
                        durationMs = local,
                        contentIdentity = open.contentIdentity,
                        timelineRevision = open.timelineRevision,
                    ),
                )
            }
            return SyncState.WaitingForHost(epoch)
        }

        return if (waitedMs >= 30_000L) {
            SyncState.TimedOut(epoch)
        } else {
            SyncState.Loading(epoch)
        }
    }

    fun computePositionMs(snapshot: ValraLiaState.ValraLiaOpen, serverNow: Instant): Long {
        // With no known duration, the anchor is returned as it is, without clamping.
        val duration = snapshot.durationMs
            ?: return snapshot.anchorPositionMs
        // Unless the transport is Playing, the anchor is not advanced and is only clamped.
        if (snapshot.transport != ValraLiaTransport.Playing) {
            return LongBounds.clamp(snapshot.anchorPositionMs, 0L, duration)
        }
        // While playing, extrapolate from the anchor using the elapsed server time and rate.
        val elapsed = Duration.between(snapshot.anchorServerAt, serverNow).toMillis()
        return LongBounds.clamp(
            snapshot.anchorPositionMs + (elapsed * snapshot.playbackRate.value).toLong(),
            0L,
            duration,
        )
    }
}
