package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository

class SyncOrderUseCase(
    private val coordinator: PaymentRecoveryRepository
) {
    /**
     * The trade number and order id both go to the coordinator untrimmed.
     */
    suspend fun syncOrder(tradeNo: String, orderId: String?) =
        coordinator.trackCheckout(tradeNo, orderId)
}
