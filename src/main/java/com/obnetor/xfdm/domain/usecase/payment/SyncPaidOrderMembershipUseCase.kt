/*
 * Syncs membership for a paid order through the recovery repository, passing along any cached
 * order id and permanence flag, then requests an ad-free sync tagged as a payment.
 */
package com.obnetor.xfdm.domain.usecase.payment

import app.payment.MembershipSyncResult
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository

class SyncPaidOrderMembershipUseCase(
    private val coordinator: PaymentRecoveryRepository,
    private val adFreePermits: AdFreeSyncRepository
) {
    suspend fun syncPaidOrderMembership(
        tradeNo: String,
        cachedOrderId: String?,
        cachedIsPermanent: Boolean?
    ): MembershipSyncResult {
        val syncResult = coordinator.syncPaidOrder(tradeNo, cachedOrderId, cachedIsPermanent)
        // The trigger here is always Payment, unlike the refresh path, which derives it from an
        // entry. This call runs after syncPaidOrder, and its own result is dropped.
        adFreePermits.requestSync(AdFreeSyncTrigger.Payment)
        return syncResult
    }
}
