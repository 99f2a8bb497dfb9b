/*
 * Stored lease fields read by OfflineLeaseEvaluator, where a null lease id, issue time or expiry
 * makes it return AwaitingAuthorization.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope

data class OfflineLeaseSnapshot(
    val accessScope: MediaDownloadAccessScope,
    val ownerUserId: String?,
    val leaseId: String?,
    val issuedAtEpochMillis: Long?,
    val validUntilEpochMillis: Long?,
    val lastServerDecision: String?,
)
