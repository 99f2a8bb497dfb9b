/*
 * Models the download screen as one of four states: loading, empty, an error message, or grouped
 * episode content with a storage summary that can be flattened back into plain download items.
 */
package com.obnetor.xfdm.feature.download

import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadStorageSummary

sealed interface DownloadUiState {
    data object Loading : DownloadUiState

    data object Empty : DownloadUiState

    data class Error(
        val message: String,
    ) : DownloadUiState

    data class Content(
        val groups: List<MediaDownloadGroupUi>,
        val storage: MediaDownloadStorageSummary,
    ) : DownloadUiState {
        fun flattenItems(): List<MediaDownloadItem> = groups.flatMap { group -> group.episodes.map { item -> item.item } }
    }
}
