/*
 * Forwards one download's resume by its String id.
 */
package com.obnetor.xfdm.domain.usecase.download

import app.cache.store.DownloadRequestResult
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Resumes a paused or failed download.
 */
class ResumeDownloadUseCase(private val repository: MediaDownloadRepository) {
    /**
     * The DownloadRequestResult comes back unchanged; resuming all pending downloads goes through
     * DownloadPolicy instead.
     */
    suspend fun resume(id: String): DownloadRequestResult = repository.resume(id)
}
