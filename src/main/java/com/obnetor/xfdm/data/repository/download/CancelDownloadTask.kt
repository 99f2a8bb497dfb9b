package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup

/**
 * Cancels by taskKey, not taskId, and returns cancelTask's result unchanged.
 */
private suspend fun RoomOfflineAttachmentCoordinator.cancelDownloadTask(row: OfflineDownloadWithGroup): Boolean =
    downloadStore.cancelTask(row.download.taskKey)
