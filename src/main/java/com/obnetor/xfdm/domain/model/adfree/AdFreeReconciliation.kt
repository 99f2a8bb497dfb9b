/*
 * Models a reconciliation result as either Accepted or Rejected, each holding exactly one reason,
 * so a when over the sealed interface needs only two branches.
 */
package com.obnetor.xfdm.domain.model.adfree

sealed interface AdFreeReconciliation {
    data class Accepted(
        val reason: AcceptReason
    ) : AdFreeReconciliation

    data class Rejected(
        val reason: RejectReason
    ) : AdFreeReconciliation

    /**
     * Accept and reject reasons are separate enums, so Accepted cannot carry a reject reason.
     */
    enum class AcceptReason {
        HigherAccountVersion,
        SameVersionNewerIssuedAt,
        SameVersionSameTimeDenyOverridesGrant,
        IdempotentRedelivery
    }

    enum class RejectReason {
        LowerAccountVersion,
        SameVersionOlderIssuedAt,
        SameVersionSameTimeExistingDenyWins,
        SameVersionSameTimeConflictingDecision
    }
}
