package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.model.download.OfflineLeaseResult
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Renews the offline leases with the server.
 */
class DownloadScheduler(private val repository: MediaDownloadRepository) {
    suspend fun updateLeases(userId: String?): OfflineLeaseResult = repository.refreshOfflineLeases(userId)
}
