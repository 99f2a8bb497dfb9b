/*
 * Plain record of a checkout order: identifiers, amount, status, optional payment and product
 * details, timestamps kept as strings, and whether it can be cancelled.
 */
package app.payment

import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus

data class CheckoutOrder(
    val id: String,
    val tradeNo: String,
    val amount: Double,
    val status: CheckoutOrderStatus,
    val payUrl: String?,
    val payMethod: String?,
    val productName: String?,
    val durationDays: Int?,
    val isPermanent: Boolean,
    val paidAt: String?,
    val createdAt: String?,
    val expiresAt: String?,
    val canCancel: Boolean
)
