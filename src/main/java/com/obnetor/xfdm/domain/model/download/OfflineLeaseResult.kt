package com.obnetor.xfdm.domain.model.download

/**
 * Outcome of renewing the offline leases with the server.
 */
sealed interface OfflineLeaseResult {
    /**
     * outdatedCount is a subset of renewedCount; unavailableCount counts revoked downloads and
     * partialCount the ones the server left as they were.
     */
    data class Summary(
        val renewedCount: Int,
        val outdatedCount: Int,
        val unavailableCount: Int,
        val partialCount: Int,
    ) : OfflineLeaseResult

    data object UpToDate : OfflineLeaseResult
    data object Offline : OfflineLeaseResult
    data object Unavailable : OfflineLeaseResult
    data object Failed : OfflineLeaseResult
}
