/*
 * Downloads-screen state whose defaults mean loading content, no message, editing off and no lease
 * refresh; three ID sets track pending deletion, active deletion and selection.
 */
package com.obnetor.xfdm.feature.download

import app.cache.store.MediaDownloadId

data class MediaDownloadScreenState(
    val content: DownloadUiState = DownloadUiState.Loading,
    val message: String? = null,
    val pendingDelete: Set<MediaDownloadId> = emptySet(),
    val deletingIds: Set<MediaDownloadId> = emptySet(),
    val isEditing: Boolean = false,
    val selectedIds: Set<MediaDownloadId> = emptySet(),
    val isRefreshingLeases: Boolean = false,
)
