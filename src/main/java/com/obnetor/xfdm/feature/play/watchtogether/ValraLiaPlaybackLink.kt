/*
 * Gathers a room's binding, view, directive and view-model callbacks into one value handed to the
 * player. rememberValraLiaPlaybackLink derives four pieces from the UI state and returns null
 * unless all four exist. The other fields are method references on the view model, so the player
 * calls back into it for position, commands, episode requests, sync status and seek lead.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.brasanex.ValraLiaMediaBinding
import app.valralia.PlaybackCommand
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentResolver
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchLocalMedia
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatus

data class ValraLiaPlaybackLink(
    val binding: ValraLiaMediaBinding,
    val view: PlaybackIntentResolver.RoomView,
    val directive: ValraLiaDirective,
    val targetPositionMs: () -> Long?,
    val onLocalMedia: (WatchLocalMedia) -> Unit,
    val onCommand: (PlaybackCommand) -> Unit,
    val onRequestEpisode: (Long) -> Unit,
    val onLocalEnded: (Long) -> Unit,
    val clockTrusted: Boolean,
    val onSyncStatus: (WatchSyncStatus, Long?) -> Unit,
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
    val roomContext = state.toPlayerState()
    val activeRoom = state.toChatState()
    val playerSnapshot = state.toPlayerSnapshot()
    /**
     * Only buildUiState is remembered, keyed on state, so it reruns when state changes; the three
     * conversions above run on every recomposition.
     */
    val uiState = remember(state) { state.buildUiState() }
    /**
     * Any missing piece yields null, so callers get no link rather than a partial one.
     */
    if (
        roomContext == null ||
        activeRoom == null ||
        playerSnapshot == null ||
        uiState == null
    ) return null
    return ValraLiaPlaybackLink(
        binding = roomContext,
        view = activeRoom,
        directive = playerSnapshot,
        targetPositionMs = viewModel::currentPositionMs,
        onLocalMedia = viewModel::updateLocalMedia,
        onCommand = viewModel::dispatchCommand,
        onRequestEpisode = viewModel::requestMedia,
        onLocalEnded = viewModel::onLocalPlaybackEnded,
        clockTrusted = state.canJoin,
        onSyncStatus = viewModel::updateSyncStatus,
        onSyncHardSeek = viewModel::resetClockSync,
        seekLeadMs = viewModel::currentSeekLeadMs,
        onSeekLeadLearned = viewModel::onSeekLeadLearned,
        presentation = uiState,
        resyncKey = state.epochMs,
    )
}
