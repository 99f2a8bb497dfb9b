package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.brasanex.ValraLiaMediaBinding
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentResolver

/**
 * targetPositionMs and seekLeadMs are functions, so each call reads the current value rather than
 * one fixed at construction; targetPositionMs may return null.
 */
data class ValraLiaPlaybackLink(
    val binding: ValraLiaMediaBinding,
    val view: PlaybackIntentResolver.RoomView,
    val directive: ValraLiaDirective,
    val targetPositionMs: () -> Long?,
    val onLocalMedia: (MediaId) -> Unit,
    val onCommand: (ValraLiaLifecycleCommand) -> Unit,
    val onRequestEpisode: (MediaId) -> Unit,
    val onLocalEnded: (MediaId) -> Unit,
    val clockTrusted: Boolean,
    val onSyncStatus: (SoftSyncPlayer.SyncStatus, Long) -> Unit,
    val onSyncHardSeek: () -> Unit,
    val seekLeadMs: () -> Long,
    val onSeekLeadLearned: (Long) -> Unit,
    val presentation: ValraLiaPresentation?,
    val resyncKey: Long,
)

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
