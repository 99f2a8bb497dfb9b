/*
 * Models the outcome of renewing one offline lease as one of three cases sharing a download id:
 * renewed with a new validity window and revision info, revoke required, or rejected. Because the
 * interface is sealed, a `when` over it can be exhaustive without an else branch.
 */
package com.obnetor.xfdm.data.supabase.play

internal sealed interface AndroidOfflineLeaseRenewalItemResult {
    val downloadId: String

    data class Renewed(
        override val downloadId: String,
        val leaseId: String,
        val issuedAtEpochMillis: Long,
        val validUntilEpochMillis: Long,
        val ownerUserId: String?,
        val updateAvailable: Boolean,
        val currentRevision: String,
        val latestRevision: String?,
    ) : AndroidOfflineLeaseRenewalItemResult

    data class MustRevoke(
        override val downloadId: String,
        val reason: String,
        val effectiveAtEpochMillis: Long,
    ) : AndroidOfflineLeaseRenewalItemResult

    data class Rejected(
        override val downloadId: String,
        val error: Error,
    ) : AndroidOfflineLeaseRenewalItemResult {
        /**
         * Closed set of rejection kinds; any value added here must also be handled in every
         * exhaustive `when` over it.
         */
        enum class Error {
            InvalidLease,
            Forbidden,
        }
    }
}
