/*
 * Passes the order id and enabled flag directly to the repository's setAutoRenew and returns its
 * result.
 */
package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.repository.PaymentRepository

class UpdateOrderStateUseCase(
    private val repository: PaymentRepository
) {
    suspend fun updateOrderState(orderId: String, enabled: Boolean) =
        repository.setAutoRenew(orderId, enabled)
}
