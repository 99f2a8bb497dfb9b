package com.obnetor.xfdm.domain.usecase.download

import app.cache.store.DownloadRequestResult
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Repairs a download whose cached media is incomplete.
 */
class RepairDownloadUseCase(private val repository: MediaDownloadRepository) {
    suspend fun repair(id: String): DownloadRequestResult = repository.repair(id)
}
