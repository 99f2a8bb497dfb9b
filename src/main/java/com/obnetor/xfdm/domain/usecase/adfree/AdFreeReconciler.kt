/*
 * Compares a newly received permit with the stored one and returns Accepted or Rejected with a
 * reason. It checks account version first, then issue time, then whether each permit is a grant,
 * and finally the jti.
 */
package com.obnetor.xfdm.domain.usecase.adfree

import com.obnetor.xfdm.domain.model.adfree.AdFreeReconciliation
import adfree.AdFreePermit

/**
 * Orders server ad-free decisions by account version, then by issued-at time. At the same version
 * and time, a deny wins over a grant, and an identical redelivery is accepted.
 */
public class AdFreeReconciler internal constructor() {

    public fun reconcile(
        existing: AdFreePermit?,
        incoming: AdFreePermit,
    ): AdFreeReconciliation {
        // With nothing stored, any incoming permit is accepted and reported under the
        // HigherAccountVersion reason.
        if (existing == null) return accept(AdFreeReconciliation.AcceptReason.HigherAccountVersion)
        return when {
            incoming.accountVersion < existing.accountVersion ->
                reject(AdFreeReconciliation.RejectReason.LowerAccountVersion)
            incoming.accountVersion > existing.accountVersion ->
                accept(AdFreeReconciliation.AcceptReason.HigherAccountVersion)
            incoming.issuedAtEpochSeconds < existing.issuedAtEpochSeconds ->
                reject(AdFreeReconciliation.RejectReason.SameVersionOlderIssuedAt)
            incoming.issuedAtEpochSeconds > existing.issuedAtEpochSeconds ->
                accept(AdFreeReconciliation.AcceptReason.SameVersionNewerIssuedAt)
            // Same version, issue time and kind: only a matching jti counts as a redelivery; a
            // different jti is rejected as a conflict.
            isGrant(existing) == isGrant(incoming) ->
                if (existing.jti == incoming.jti) {
                    accept(AdFreeReconciliation.AcceptReason.IdempotentRedelivery)
                } else {
                    reject(AdFreeReconciliation.RejectReason.SameVersionSameTimeConflictingDecision)
                }
            // The kinds differ here, so an incoming grant meeting a stored deny is rejected, and
            // the else branch is an incoming deny replacing a stored grant.
            isGrant(incoming) -> reject(AdFreeReconciliation.RejectReason.SameVersionSameTimeExistingDenyWins)
            else -> accept(AdFreeReconciliation.AcceptReason.SameVersionSameTimeDenyOverridesGrant)
        }
    }

    private fun isGrant(permit: AdFreePermit): Boolean = permit is AdFreePermit.Granted

    private fun accept(reason: AdFreeReconciliation.AcceptReason): AdFreeReconciliation {
        return AdFreeReconciliation.Accepted(reason)
    }

    private fun reject(reason: AdFreeReconciliation.RejectReason): AdFreeReconciliation {
        return AdFreeReconciliation.Rejected(reason)
    }
}
