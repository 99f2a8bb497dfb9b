/*
 * Models the episode picker screen as loading, error or ready. In the ready state, the chosen
 * source and the selected episodes are looked up from the source list on each read. The size total
 * is built from those selected episodes.
 */
package com.obnetor.xfdm.feature.download

import app.cache.store.MediaDownloadStorageSummary

sealed interface PickerUiState {
    data object LoadingState : PickerUiState
    data class ErrorState(val message: String) : PickerUiState
    data class ReadyState(
        val animeTitle: String,
        val sources: List<SourceOption>,
        val selectedSourceCode: String,
        val selectedEpisodeIds: Set<Long>,
        val storage: MediaDownloadStorageSummary,
    ) : PickerUiState {
        /**
         * Null when no source has the selected code.
         */
        val selectedSource: SourceOption?
            get() = sources.firstOrNull { it.code == selectedSourceCode }
        /**
         * Merges episodes across all sources and keeps the first per id, so an episode listed
         * under two sources counts once.
         */
        val selectedEpisodes: List<DownloadEpisodeOptionUi>
            get() = sources.flatMap { it.episodes }
                .distinctBy { it.id }
                .filter { it.id in selectedEpisodeIds }
        // Null when any selected episode has no size estimate.
        val selectedSizeBytes: Long?
            get() = if (selectedEpisodes.any { it.estimatedBytes == null }) null else selectedEpisodes.sumOf { it.estimatedBytes ?: 0L }
    }
}
