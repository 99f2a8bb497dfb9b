/*
 * Decides what to do with a player command, given where it came from and a snapshot of the
 * watch-together room. resolvePlayback routes by source: remote commands are applied as received,
 * system sources are ignored and lifecycle events only pause or resume locally. User commands go
 * through resolveUserIntent, which resumes locally, rejects with a reason, or builds a
 * PlaybackCommand to send.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.PlaybackCommand
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport

object PlaybackIntentResolver {
    fun resolvePlayback(
        room: RoomView?,
        source: PlaybackIntentSource,
        intent: PlayerCommand,
    ): PlaybackSyncDecision {
        // Without a room view, every source, including remote and system ones, applies locally.
        if (room == null) return PlaybackSyncDecision.ApplyLocally
        return when (source) {
            PlaybackIntentSource.Remote -> PlaybackSyncDecision.ApplyRemote
            PlaybackIntentSource.SystemAd,
            PlaybackIntentSource.SystemUi,
            -> PlaybackSyncDecision.Ignore
            // A lifecycle pause always stays local. A lifecycle Play resumes locally only when the
            // room is playing, connected and media-ready; otherwise it is dropped.
            PlaybackIntentSource.Lifecycle -> when {
                intent is PlayerCommand.Pause -> PlaybackSyncDecision.PauseLocallyOnly
                intent is PlayerCommand.Play && room.isPlayingAndReady -> PlaybackSyncDecision.ResumeLocallyOnly
                else -> PlaybackSyncDecision.Ignore
            }
            PlaybackIntentSource.User -> resolveUserIntent(room, intent)
        }
    }

    private fun resolveUserIntent(room: RoomView, intent: PlayerCommand): PlaybackSyncDecision {
        // This runs before the connection and host checks, so a member who does not control the
        // room can still resume locally while the room is already playing and ready.
        if (intent == PlayerCommand.Play && room.isPlayingAndReady) {
            return PlaybackSyncDecision.ResumeLocallyOnly
        }
        // Rejections are tried in this order, so a disconnected non-host gets Disconnected, not
        // NotHost.
        if (!room.connected) return PlaybackSyncDecision.Reject(PlaybackIntentRejection.Disconnected)
        if (!room.controlling) return PlaybackSyncDecision.Reject(PlaybackIntentRejection.NotHost)
        if (intent == PlayerCommand.SpeedBoost) return PlaybackSyncDecision.Reject(PlaybackIntentRejection.SpeedBoostNotAllowed)
        if (!room.mediaReady) return PlaybackSyncDecision.Reject(PlaybackIntentRejection.MediaNotReady)

        // Positions are clamped to 0..durationMs, or to 0..43,200,000 when the duration is null.
        // With durationMs 90,000, Seek(120,000) becomes Seek(90,000) and Pause(-5) becomes
        // Pause(0).
        val duration = room.durationMs
        // A speed that ValraLiaPlaybackRate.fromValue does not accept returns early as
        // SpeedNotAllowed instead of yielding a command.
        val command = when (intent) {
            // Play on an Ended room is sent as Seek(0L). ValraLiaPolicy.checkCommand rejects Play
            // on an Ended transport with EndedNeedsSeek.
            PlayerCommand.Play -> if (room.transport == ValraLiaTransport.Ended) {
                PlaybackCommand.Seek(0L)
            } else {
                PlaybackCommand.Play
            }
            is PlayerCommand.Pause -> PlaybackCommand.Pause(intent.positionMs.clampPosition(duration))
            is PlayerCommand.Seek -> PlaybackCommand.Seek(intent.positionMs.clampPosition(duration))
            is PlayerCommand.SetSpeed -> ValraLiaPlaybackRate.fromValue(intent.speed.toDouble())
                ?.let(PlaybackCommand::SetRate)
                ?: return PlaybackSyncDecision.Reject(PlaybackIntentRejection.SpeedNotAllowed)
            PlayerCommand.SpeedBoost -> return PlaybackSyncDecision.Reject(PlaybackIntentRejection.SpeedBoostNotAllowed)
        }
        return PlaybackSyncDecision.SendCommand(command)
    }

    /**
     * This is true only when the transport is Playing, the room is connected and its media is
     * ready. The lifecycle and user paths both use it to allow a local resume.
     */
    private val RoomView.isPlayingAndReady: Boolean
        get() = transport == ValraLiaTransport.Playing && connected && mediaReady

    // Without a known duration, positions are capped at the 12-hour command limit.
    private fun Long.clampPosition(duration: Long?): Long =
        coerceIn(0L, duration ?: 43_200_000L)

    /**
     * A null durationMs means no known duration, which widens position clamping to the 12-hour
     * cap.
     */
    data class RoomView(
        val controlling: Boolean,
        val mediaReady: Boolean,
        val transport: ValraLiaTransport,
        val durationMs: Long?,
        val connected: Boolean,
    )
}
