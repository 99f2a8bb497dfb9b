/*
 * Outcome of creating an order, one of three cases: a new order with its payment link, a report
 * that a pending order already exists with its expiry, or a failure with an error code and a
 * message.
 */
package app.payment

import com.obnetor.xfdm.domain.model.payment.CreateOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.PayMethod

sealed interface CreateOrderResult {
    data class Success(
        val orderId: String,
        val tradeNo: String,
        val amount: Double,
        val payMethod: PayMethod,
        val payUrl: String
    ) : CreateOrderResult

    data class PendingExists(
        val orderId: String,
        val tradeNo: String,
        val expiresAt: String,
        val message: String
    ) : CreateOrderResult

    data class Failure(
        val code: CreateOrderErrorCode,
        val message: String
    ) : CreateOrderResult
}
