/*
 * Forwards the order id to the repository's persistPendingTradeNo without trimming or validation,
 * and returns its result.
 */
package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.repository.PaymentRepository

class GetOrderStatusUseCase(
    private val repository: PaymentRepository
) {
    suspend fun queryOrderStatus(orderId: String) =
        repository.persistPendingTradeNo(orderId)
}
