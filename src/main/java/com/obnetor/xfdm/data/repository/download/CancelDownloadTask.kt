package com.obnetor.xfdm.data.repository.download

import anime.detail.AnimeDetailPayload
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup

/**
 * Loads the detail of the download's anime, whose artwork is kept offline; null when the anime is
 * not available as content.
 */
internal suspend fun RoomOfflineAttachmentCoordinator.cancelDownloadTask(row: OfflineDownloadWithGroup): AnimeDetailPayload? =
    downloadStore.loadDetail(row.download.animeId)
