package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.data.local.download.OfflineDanmakuSnapshotEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup

private suspend fun RoomOfflineAttachmentCoordinator.storeDanmakuSnapshot(
    row: OfflineDownloadWithGroup,
    downloadId: String,
): OfflineDanmakuSnapshotEntity {
    val rows = downloadStore.getTask(row.download.taskId)
    val bytes = DanmakuRowsCodec.encodeRows(rows)
    val stored = attachmentStore.storeDanmaku(downloadId, bytes)
    // Always version 1 and complete; entryCount counts rows before encoding, while byteSize is
    // what was written.
    return OfflineDanmakuSnapshotEntity(
        downloadId = downloadId,
        relativePath = stored.relativePath,
        formatVersion = 1,
        retrievedAtEpochMillis = clock(),
        entryCount = rows.size,
        byteSize = stored.byteSize,
        completeness = "complete",
    )
}
