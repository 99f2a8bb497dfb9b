/*
 * Outcome of a membership sync: a fresh snapshot, a failure with a retryable reason, or no session
 * available.
 */
package app.payment

import com.obnetor.xfdm.domain.model.payment.MembershipSyncFailureReason

sealed interface MembershipSyncResult {
    data class Synced(val membership: MembershipSnapshot) : MembershipSyncResult
    data class RetryableFailure(val reason: MembershipSyncFailureReason) : MembershipSyncResult
    data object SessionUnavailable : MembershipSyncResult
}
