/*
 * Forwards a lease renewal to the repository.
 */
package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.model.download.OfflineLeaseResult
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Renews the offline leases with the server.
 */
class RefreshOfflineLeasesUseCase(private val repository: MediaDownloadRepository) {
    /**
     * A null userId passes through unchecked, and the OfflineLeaseResult comes back as is.
     */
    suspend fun refreshOfflineLeases(userId: String?): OfflineLeaseResult = repository.refreshOfflineLeases(userId)
}
