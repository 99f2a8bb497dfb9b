/*
 * Takes the rows that downloadStore.removeLike returns for the episode and encodes them with
 * DanmakuRowsCodec. It writes the bytes through attachmentStore and returns a snapshot entity
 * describing the stored file.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.data.local.download.OfflineDanmakuSnapshotEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup

internal suspend fun RoomOfflineAttachmentCoordinator.storeDanmakuSnapshot(
    row: OfflineDownloadWithGroup,
    downloadId: String,
): OfflineDanmakuSnapshotEntity {
    val rows = downloadStore.removeLike(row.download.episodeId)
    // There is no check for empty input, so an empty row list is still encoded and stored, and
    // itemCount is then 0.
    val bytes = DanmakuRowsCodec.encodeRows(rows)
    // The bytes are stored before the entity is built, so relativePath and byteSize come from the
    // stored result.
    val stored = attachmentStore.storeDanmaku(downloadId, bytes)
    // Always version 1 and complete; itemCount counts rows before encoding, while byteSize is
    // what was written.
    return OfflineDanmakuSnapshotEntity(
        downloadId = downloadId,
        relativePath = stored.relativePath,
        schemaVersion = 1,
        fetchedAt = clock(),
        itemCount = rows.size,
        byteSize = stored.byteSize,
        status = "complete",
    )
}
