/*
 * Models the detail screen as one sealed set of states, so a `when` over it must handle loading,
 * error, locked, not-found and content.
 */
package com.obnetor.xfdm.feature.detail

import anime.detail.AnimeDetailPayload

sealed interface AnimeDetailUiState {
    data object Loading : AnimeDetailUiState

    data class Error(
        val message: String,
        val canRetry: Boolean = true,
        val consecutiveFailures: Int = 1,
    ) : AnimeDetailUiState

    data class Locked(
        val animeId: Long,
    ) : AnimeDetailUiState

    data class NotFound(
        val animeId: Long,
    ) : AnimeDetailUiState

    data class Content(
        val payload: AnimeDetailPayload,
        val message: String? = null,
        val switchingToAnimeId: Long? = null,
        val isRefreshing: Boolean = false,
    ) : AnimeDetailUiState {
        /**
         * Returns the pending switch target if one is set, else the shown anime's id. For example,
         * a null switch over payload id 42 gives 42.
         */
        fun getSwitchingToAnimeIdOrDefault(): Long = switchingToAnimeId ?: payload.anime.id
    }
}
