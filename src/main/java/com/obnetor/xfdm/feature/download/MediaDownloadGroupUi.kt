/*
 * Groups one anime's download episodes for display and derives totals from them on every read. The
 * size total sums the episodes' expected bytes, and three counters tally episodes by state. An
 * episode in any other state falls into none of the three counts.
 */
package com.obnetor.xfdm.feature.download

import app.cache.store.MediaDownloadState

data class MediaDownloadGroupUi(
    val animeId: Long,
    val title: String,
    val coverUrl: String?,
    val episodes: List<MediaDownloadEpisodeUi>,
    val status: MediaDownloadGroupStatus,
    val offlineCoverAssetHash: String?,
) {
    /**
     * An empty episode list gives 0.
     */
    val totalSizeBytes: Long get() = episodes.sumOf { item -> item.expectedBytes }
    /**
     * RepairRequired counts as failed alongside any Failed state.
     */
    val countFailed: Int
        get() = episodes.count { item ->
            item.item.state is MediaDownloadState.Failed ||
                item.item.state == MediaDownloadState.RepairRequired
        }

    /**
     * Only episodes awaiting authorization after transfer count as completed.
     */
    val countCompleted: Int
        get() = episodes.count { item ->
            item.item.state == MediaDownloadState.TransferCompleteAwaitingAuthorization
        }

    // Episodes that are downloading or still waiting in the queue.
    val countQueued: Int
        get() = episodes.count { item ->
            item.item.state is MediaDownloadState.Downloading ||
                item.item.state == MediaDownloadState.Queued
        }
}
