package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.data.local.download.OfflineDanmakuSnapshotEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup

private suspend fun RoomOfflineAttachmentCoordinator.syncExternalDanmaku(
    row: OfflineDownloadWithGroup,
    own: OfflineDanmakuSnapshotEntity,
): OfflineAttachmentFileStore.StoredFile {
    val mapping = downloadStore.updateProgress(
        taskKey = row.download.taskKey,
        taskId = row.download.taskId,
    )
    // The external copy reuses the own snapshot's relativePath, and the encoded fetch carries the
    // current clock() time.
    return attachmentStore.storeExternal(
        relativePath = own.relativePath,
        bytes = ExternalDanmakuCodec.encodeFetch(mapping, clock()),
    )
}
