/*
 * Refreshes membership for a payment recovery entry through the recovery repository, then requests
 * an ad-free sync whose trigger is derived from that same entry.
 */
package com.obnetor.xfdm.domain.usecase.payment

import app.payment.MembershipSyncResult
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository

class RefreshMembershipSessionUseCase(
    private val coordinator: PaymentRecoveryRepository,
    private val adFreePermits: AdFreeSyncRepository
) {
    suspend fun refreshMembership(entry: PaymentRecoveryEntry): MembershipSyncResult {
        val syncResult = coordinator.refreshMembership(entry)
        // The ad-free sync is requested only after refreshMembership returns, and the caller
        // receives the membership result, not anything from requestSync.
        val trigger = PaymentRecoveryTriggerKt.toSyncTrigger(entry)
        adFreePermits.requestSync(trigger)
        return syncResult
    }
}
