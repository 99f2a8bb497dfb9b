/*
 * Outcome of querying an order: the order with a synced flag, or an error code with a message.
 */
package app.payment

import com.obnetor.xfdm.domain.model.payment.QueryOrderErrorCode

sealed interface QueryOrderResult {
    data class Success(
        val order: CheckoutOrder,
        val synced: Boolean
    ) : QueryOrderResult

    data class Failure(
        val code: QueryOrderErrorCode,
        val message: String
    ) : QueryOrderResult
}
