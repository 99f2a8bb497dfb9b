/*
 * Collects media states for one bound episode and applies a state only while it still belongs to
 * the view model's current binding and loading episode. A Ready state starts session tracking,
 * stores the source, refreshes state and loads danmaku. Mismatch and Failed flag the binding flow
 * and put an error into the UI state.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.ValraLiaMediaBinding
import app.brasanex.ValraLiaMediaState
import com.obnetor.xfdm.domain.usecase.play.PlaybackSessionTracker
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ValraLiaLoadCollector(
    private val viewModel: PlayViewModel,
    private val binding: ValraLiaMediaBinding
) : FlowCollector<ValraLiaMediaState> {
    override suspend fun emit(value: ValraLiaMediaState) {
        onRoomLoad(value)
    }

private suspend fun onRoomLoad(state: ValraLiaMediaState) {
    val currentBinding = viewModel.valraLiaBinding
    // Bindings are compared without their timeline revision.
    val bindingMatches =
        currentBinding?.copy(timelineRevision = 0L) == state.binding.copy(timelineRevision = 0L) &&
            viewModel.bindingGeneration == state.binding.loadGeneration
    // The view model's generation must also equal the state's load generation (a state from load 2
    // fails against generation 3), and the view model must still be loading this collector's
    // episode; otherwise the state is logged and dropped untouched.
    val currentLoadStillCurrent =
        bindingMatches && viewModel.loadingEpisodeId == binding.episodeId
    if (!bindingMatches || !currentLoadStillCurrent) {
        viewModel.logPlaybackEvent(
                "watch_room_source_ignored",
            "episode_id" to binding.episodeId,
            "room_load_gen" to state.binding.loadGeneration
        )
        return
    }
    when (state) {
        is ValraLiaMediaState.Ready -> {
            viewModel.playbackSessionTracker.startPlayback(
                episodeId = binding.episodeId,
                sourceSelection = state.source
            )
            // Clears any earlier source error and takes the route URL from the source's first URL.
            viewModel.mutableUiState.update {
                it.copy(
                    playbackSource = state.source,
                    playbackSourceError = null,
                    autoRouteUrl = getFirstSourceUrl(state.source)
                )
            }
            viewModel.refreshBrasaNexState()
            // Falls back to the UI state's anime id when the source has none.
            viewModel.danmakuController.loadDanmaku(
                episodeId = binding.episodeId,
                animeId = state.source.animeId ?: viewModel.mutableUiState.value.animeId,
                selectedDanmakuId = state.source.danmakuId,
                danmakuEnabled = state.source.danmakuEnabled
            )
        }
        is ValraLiaMediaState.Mismatch -> {
            // Flags the binding as mismatched and shows a fixed error message.
            viewModel.valraLiaBindingFlow.value =
                with(viewModel) { binding.valraLiaStateOf(hasMismatch = true) }
            viewModel.mutableUiState.update {
                it.copy(errorMessage = "这一集的资源已变化，无法与房间同步，请等待主持换集或离开房间")
            }
        }
        is ValraLiaMediaState.Failed -> {
            viewModel.valraLiaBindingFlow.value =
                with(viewModel) { binding.valraLiaStateOf(hasLoadError = true) }
            // The failure itself becomes the playback source, with no route URL.
            viewModel.mutableUiState.update {
                it.copy(
                    playbackSource = state.failure,
                    playbackSourceError = playbackSourceErrorOf(state.failure),
                    autoRouteUrl = null
                )
            }
        }
    }
}
}
