package com.obnetor.xfdm.feature.download

import app.cache.store.MediaDownloadState

internal data class MediaDownloadGroupUi(
    val animeId: Long,
    val title: String,
    val coverUrl: String?,
    val episodes: List<DownloadItem>,
    val status: MediaDownloadGroupStatus,
    val offlineCoverAssetHash: String?,
) {
    val totalSizeBytes: Long get() = episodes.sumOf { item -> item.expectedBytes }
    /**
     * Failed is matched by type, so any Failed variant counts; RepairRequired also counts as
     * failed.
     */
    val countFailed: Int
        get() = episodes.count { item ->
            item.item.status is MediaDownloadState.Failed ||
                item.item.status == MediaDownloadState.RepairRequired
        }

    /**
     * Completed means transferred but still awaiting authorization; no other state counts here.
     */
    val countCompleted: Int
        get() = episodes.count { item ->
            item.item.status == MediaDownloadState.TransferCompleteAwaitingAuthorization
        }

    // Episodes that are downloading or still waiting in the queue.
    val countQueued: Int
        get() = episodes.count { item ->
            item.item.status is MediaDownloadState.Downloading ||
                item.item.status == MediaDownloadState.Queued
        }
}
