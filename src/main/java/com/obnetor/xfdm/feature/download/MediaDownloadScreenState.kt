package com.obnetor.xfdm.feature.download

/**
 * The defaults give the initial screen: loading, nothing selected, and no deletes pending.
 */
data class MediaDownloadScreenState(
    val content: DownloadUiState = DownloadUiState.Loading,
    val feedback: String? = null,
    val pendingDelete: Set<Long> = emptySet(),
    val deletingIds: Set<Long> = emptySet(),
    val editMode: Boolean = false,
    val selectedIds: Set<Long> = emptySet(),
    val refreshingLeases: Boolean = false,
)
