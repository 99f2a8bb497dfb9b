/*
 * Loads external danmaku for the download's anime and episode and encodes it together with the
 * time from clock. It stores the result next to the own snapshot and returns the stored file.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.data.local.download.OfflineDanmakuSnapshotEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup

internal suspend fun RoomOfflineAttachmentCoordinator.syncExternalDanmaku(
    row: OfflineDownloadWithGroup,
    own: OfflineDanmakuSnapshotEntity,
): OfflineAttachmentFileStore.StoredFile {
    val mapping = downloadStore.loadExternalDanmaku(
        row.download.animeId,
        row.download.episodeId,
    )
    // The storage location is taken from own.relativePath, so an own snapshot entity must already
    // exist before this call.
    return attachmentStore.storeExternal(
        ownRelativePath = own.relativePath,
        bytes = ExternalDanmakuCodec.encodeFetch(mapping, clock()),
    )
}
