package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Fetches a download's offline artwork and danmaku again.
 */
class DownloadRetryPolicy(private val repository: MediaDownloadRepository) {
    suspend fun retry(id: String): MediaDownloadAttachmentState = repository.retryAttachments(id)
}
