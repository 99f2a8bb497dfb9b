/*
 * Pairs the play state and the cast state without changing either, as a suspend function of two
 * arguments.
 */
package com.obnetor.xfdm.feature.play

internal class PlayCastStateCombiner : suspend (PlayUiState, PlayCastUiState) -> Pair<PlayUiState, PlayCastUiState> {
    override suspend fun invoke(
        state: PlayUiState,
        castState: PlayCastUiState,
    ): Pair<PlayUiState, PlayCastUiState> = state to castState
}
