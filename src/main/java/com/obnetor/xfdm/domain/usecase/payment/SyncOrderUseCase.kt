package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository

class SyncOrderUseCase(
    private val coordinator: PaymentRecoveryRepository
) {
    /**
     * The id and plan name both go to the coordinator untrimmed.
     */
    suspend fun syncOrder(orderId: String, planName: String) =
        coordinator.trackCheckout(orderId, planName)
}
