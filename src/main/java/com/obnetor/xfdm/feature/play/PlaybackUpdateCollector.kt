/*
 * Reacts to each paired play and cast state by keeping the play view model's casting flag in step
 * with the cast session. It also hands the current episode to the cast view model once the play
 * state has resolved it. When the cast side reports a finished episode, it sends that episode's
 * position back to the play view model. Both view models are held for the collector's lifetime and
 * are driven only through emit.
 */
package com.obnetor.xfdm.feature.play

import app.cast.session.CastMediaMetadata
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackUpdateCollector(
    private val playViewModel: PlayViewModel,
    private val castViewModel: PlayCastViewModel,
) : FlowCollector<Pair<PlayUiState, PlayCastUiState>> {
    override suspend fun emit(value: Pair<PlayUiState, PlayCastUiState>) {
        val (state, castState) = value
        // Counts as casting while connecting too, so the flag is set before the session is fully
        // up.
        playViewModel.setCasting(castState.connected || castState.connecting)
        // Loads only when a positive episode id is set and the current episode object carries that
        // same id, so an unresolved episode is never sent.
        if (
            state.episodeId > 0L &&
            state.currentEpisode?.episodeId == state.episodeId
        ) {
            // Start position is taken from the resume prompt, then auto-resume, then saved
            // progress for this episode, then 0. For example, no prompt, no auto-resume and
            // progress of 90000 for episode 5 gives 90000. Duration comes only from matching
            // progress, otherwise 0.
            castViewModel.load(
                episodeId = state.episodeId,
                metadata = CastMediaMetadata(
                    title = resolvePlayTitle(state),
                    episodeLabel = formatCurrentEpisode(state).ifBlank { "播放" },
                    artworkUrl = state.detailPayload?.anime?.coverUrl,
                ),
                startPositionMs = state.resumePromptPositionMs
                    ?: state.autoResumePositionMs
                    ?: state.progress?.takeIf { it.episodeId == state.episodeId }?.positionMs
                    ?: 0L,
                durationMs = state.progress
                    ?.takeIf { it.episodeId == state.episodeId }
                    ?.durationMs
                    ?: 0L,
            )
        }
        // Forwards only while connected and not still connecting, using the cast session's
        // position and duration for the completed episode.
        castState.completedEpisodeId?.let { completedEpisodeId ->
            if (castState.connected && !castState.connecting) {
                playViewModel.forwardPlaybackSnapshot(
                    episodeId = completedEpisodeId,
                    positionMs = castState.positionMs,
                    durationMs = castState.durationMs,
                )
            }
        }
    }
}
