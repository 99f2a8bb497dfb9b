/*
 * Flattens a WatchTogetherUiState into a ValraLiaPresentation the watch-together UI can render
 * directly. buildUiState first requires an open room snapshot. It then picks one connection status
 * by priority. It copies playback fields from the snapshot, preparation and sync values from the
 * state, and builds one member row per snapshot member. Each seconds counter is set only while the
 * connection status it belongs to is active.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaMemberRole
import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.usecase.watchtogether.RoomLinkState
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaAuthority
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaWatchReason
import com.obnetor.xfdm.domain.usecase.watchtogether.PositionTrust
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatus

/**
 * Display-ready room view; nullable fields stay null when their state does not apply, such as the
 * two seconds counters outside HostLapsed or Reconnecting.
 */
data class ValraLiaPresentation(
    val isHost: Boolean,
    val memberCount: Int,
    val maxMembers: Int,
    val connection: ValraLiaConnection,
    val takeoverRemainingSeconds: Long?,
    val preparing: Boolean,
    val mediaProblem: SyncState?,
    val episodeId: Long,
    val transport: com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport,
    val roomSpeed: Float,
    val roomPositionMs: Long?,
    val durationMs: Long?,
    val sync: WatchSyncStatus?,
    val driftMs: Long?,
    val clock: PositionTrust,
    val members: List<ValraLiaMemberRow>,
    val inviteCode: String?,
    val reconnectingSeconds: Long?,
    val reconnectHold: Boolean,
)

/**
 * Returns null when the room is closed, there is no session, or the snapshot is not an open room,
 * so rememberValraLiaPlaybackLink then yields no link.
 */
internal fun WatchTogetherUiState.buildUiState(maxMembers: Int = 4): ValraLiaPresentation? {
    if (isRoomClosed()) return null
    val session = room ?: return null
    /**
     * Any snapshot other than ValraLiaOpen is treated as no room, even when a session exists.
     */
    val snapshot = session.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
    val connection = when {
        // Branch order sets priority: a Reconnecting or Backgrounded link wins over a lapsed
        // lease. Live is reported only when the authority is not Watching for LeaseLapsed or
        // TakeoverWindowClosed, and any other link falls through to Syncing.
        session.link == RoomLinkState.Reconnecting ||
            session.link == RoomLinkState.Backgrounded -> ValraLiaConnection.Reconnecting
        control is ValraLiaAuthority.Watching &&
            control.reason == ValraLiaWatchReason.LeaseLapsed -> ValraLiaConnection.HostLapsed
        control is ValraLiaAuthority.Watching &&
            control.reason == ValraLiaWatchReason.TakeoverWindowClosed -> ValraLiaConnection.HostGone
        session.link is RoomLinkState.Live -> ValraLiaConnection.Live
        else -> ValraLiaConnection.Syncing
    }
    /**
     * preparing is true for every state except Ready, while mediaProblem keeps only the four
     * failure kinds, so a still-loading preparation shows preparing with no problem.
     */
    val preparation = session.preparation
    /**
     * takeoverRemainingSeconds rounds up, so 1001 ms gives 2 s, while reconnectingSeconds divides
     * down, so 1999 ms gives 1 s; reconnectHold also requires the Reconnecting status.
     */
    return ValraLiaPresentation(
        isHost = isLocalControl(),
        memberCount = snapshot.members.size,
        maxMembers = maxMembers,
        connection = connection,
        // rounded up to whole seconds
        takeoverRemainingSeconds = lastSyncMs
            ?.takeIf { connection == ValraLiaConnection.HostLapsed }
            ?.let { (it + 999L) / 1_000L },
        preparing = preparation !is SyncState.Ready,
        mediaProblem = when (preparation) {
            is SyncState.TimedOut,
            is SyncState.LoadFailed,
            is SyncState.IdentityMismatch,
            is SyncState.DurationMismatch -> preparation
            else -> null
        },
        episodeId = snapshot.episodeId,
        transport = snapshot.transport,
        roomSpeed = snapshot.playbackRate.value,
        roomPositionMs = targetPositionMs,
        durationMs = snapshot.durationMs,
        sync = playerSync,
        driftMs = playerDriftMs,
        clock = session.clock,
        members = snapshot.members.map { member ->
            val isSelf = member.memberId == session.self?.memberId
            ValraLiaMemberRow(
                memberId = member.memberId,
                isSelf = isSelf,
                isHost = member.role == ValraLiaMemberRole.Host,
                joinedAt = member.joinedAt,
                profile = member.profile?.let {
                    // A member's own profile wins; without one, only the local member falls back
                    // to roster, and other members get null.
                    ValraLiaMemberProfile(
                        displayName = it.displayName,
                        avatarUrl = it.avatarUrl,
                    )
                } ?: roster.takeIf { isSelf },
            )
        },
        inviteCode = inviteCode,
        reconnectingSeconds = serverPositionMs
            ?.takeIf { connection == ValraLiaConnection.Reconnecting }
            ?.let { it / 1_000L },
        reconnectHold = isDriftOverThreshold() && connection == ValraLiaConnection.Reconnecting,
    )
}
