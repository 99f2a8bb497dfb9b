package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaMemberRole
import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.usecase.watchtogether.ConnectionState2
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaAuthority
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaWatchReason

/**
 * Returns null when the room is closed, there is no session, or the snapshot is not an open room,
 * so rememberValraLiaPlaybackLink then yields no link.
 */
internal fun WatchTogetherUiState.buildUiState(maxMembers: Int = 4): ValraLiaPresentation? {
    if (isRoomClosed) return null
    val session = room ?: return null
    val snapshot = session.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
    // Order matters: a reconnecting or backgrounded link outranks any authority state, and a
    // lapsed lease is reported before a closed takeover window. Live shows only when neither
    // applies.
    val connection = when {
        session.link == ConnectionState2.Reconnecting ||
            session.link == ConnectionState2.Backgrounded -> ValraLiaConnection.Reconnecting
        control is ValraLiaAuthority.Watching &&
            control.reason == ValraLiaWatchReason.LeaseLapsed -> ValraLiaConnection.HostLapsed
        control is ValraLiaAuthority.Watching &&
            control.reason == ValraLiaWatchReason.TakeoverWindowClosed -> ValraLiaConnection.HostGone
        session.link is ConnectionState2.Live -> ValraLiaConnection.Live
        else -> ValraLiaConnection.Syncing
    }
    // Every state except Ready counts as preparing, and only the four failure kinds become
    // preparationProblem.
    val preparation = session.preparation
    // Both seconds fields are set only in their own connection state: takeover time rounds up
    // (1001 ms gives 2), reconnect position truncates (1999 ms gives 1).
    return ValraLiaPresentation(
        isLocalControl = isLocalControl,
        memberCount = snapshot.members.size,
        maxMembers = maxMembers,
        connection = connection,
        // rounded up to whole seconds
        takeoverRemainingSeconds = lastSyncMs
            ?.takeIf { connection == ValraLiaConnection.HostLapsed }
            ?.let { (it + 999L) / 1_000L },
        isPreparingRoomAssets = preparation !is SyncState.Ready,
        preparationProblem = when (preparation) {
            is SyncState.TimedOut,
            is SyncState.LoadFailed,
            is SyncState.IdentityMismatch,
            is SyncState.DurationMismatch -> preparation
            else -> null
        },
        episodeId = snapshot.episodeId,
        transport = snapshot.transport,
        playbackRate = snapshot.playbackRate.value,
        targetPositionMs = targetPositionMs,
        durationMs = snapshot.durationMs,
        playerSync = playerSync,
        playerDriftMs = playerDriftMs,
        serverTime = session.clock,
        members = snapshot.members.map { member ->
            val isSelf = member.memberId == session.self?.memberId
            ValraLiaMemberItem(
                memberId = member.memberId,
                isSelf = isSelf,
                isHost = member.role == ValraLiaMemberRole.Host,
                joinedAt = member.joinedAtServerTime,
                profile = member.profile?.let {
                    // Without a server profile, only the self entry falls back to roster, and
                    // other members get null.
                    ValraLiaMemberProfile(
                        displayName = it.displayName,
                        avatarUrl = it.avatarUrl,
                    )
                } ?: roster.takeIf { isSelf },
            )
        },
        inviteCode = inviteCode,
        reconnectPositionSeconds = serverPositionMs
            ?.takeIf { connection == ValraLiaConnection.Reconnecting }
            ?.let { it / 1_000L },
        reconnectHold = isDriftOverThreshold && connection == ValraLiaConnection.Reconnecting,
    )
}

@Composable
internal fun rememberValraLiaPlaybackLink(
    viewModel: WatchTogetherViewModel,
    state: WatchTogetherUiState,
): ValraLiaPlaybackLink? {
    val roomContext = state.roomContext
    val activeRoom = state.activeRoom
    val playerSnapshot = state.playerSnapshot
    // Recomputed only when state changes, not on every recomposition.
    val uiState = remember(state) { state.buildUiState() }
    // All four values are required, and if any is missing there is no link.
    if (
        roomContext == null ||
        activeRoom == null ||
        playerSnapshot == null ||
        uiState == null
    ) return null
    return ValraLiaPlaybackLink(
        roomContext = roomContext,
        activeRoom = activeRoom,
        playerSnapshot = playerSnapshot,
        currentTargetPositionMs = viewModel::currentTargetPositionMs,
        reportLocalMedia = viewModel::reportLocalMedia,
        sendRoomCommand = viewModel::sendRoomCommand,
        requestEpisode = viewModel::requestEpisode,
        onLocalPlaybackEnded = viewModel::onLocalPlaybackEnded,
        canSendIntents = state.isJoinedAndConnected(),
        onSyncStatus = viewModel::onSyncStatus,
        onSyncHardSeek = viewModel::onSyncHardSeek,
        currentSeekLeadMs = viewModel::currentSeekLeadMs,
        onSeekLeadLearned = viewModel::onSeekLeadLearned,
        uiState = uiState,
        epochMs = state.epochMs,
    )
}
