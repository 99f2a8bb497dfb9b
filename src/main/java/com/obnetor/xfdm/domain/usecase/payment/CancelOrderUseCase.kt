/*
 * Cancels an order by id, rejecting a blank id locally and otherwise handing the trimmed id to the
 * payment repository.
 */
package com.obnetor.xfdm.domain.usecase.payment

import app.payment.CancelOrderResult
import com.obnetor.xfdm.domain.model.payment.CancelOrderErrorCode
import com.obnetor.xfdm.domain.repository.PaymentRepository

class CancelOrderUseCase(
    private val repository: PaymentRepository
) {
    suspend fun cancelOrder(orderId: String): CancelOrderResult {
        val trimmedId = orderId.trim()
        // An empty or whitespace-only id never reaches the repository and yields an InvalidOrder
        // failure with a user-facing message.
        return if (trimmedId.isEmpty()) {
            CancelOrderResult.Failure(CancelOrderErrorCode.InvalidOrder, "订单无效，请刷新后重试")
        } else {
            repository.removePaymentMethod(trimmedId)
        }
    }
}
