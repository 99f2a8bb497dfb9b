/*
 * Outcome of cancelling an order: the updated order with cancel and Hypay sync flags, or an error
 * code with a message.
 */
package app.payment

import com.obnetor.xfdm.domain.model.payment.CancelOrderErrorCode

sealed interface CancelOrderResult {
    data class Success(
        val order: CheckoutOrder,
        val cancelled: Boolean,
        val hypaySynced: Boolean,
        val hypayUnconfirmed: Boolean
    ) : CancelOrderResult

    data class Failure(
        val code: CancelOrderErrorCode,
        val message: String
    ) : CancelOrderResult
}
