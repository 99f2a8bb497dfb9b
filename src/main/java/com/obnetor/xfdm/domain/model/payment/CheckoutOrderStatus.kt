/*
 * Names the five states a checkout order can be in, from Pending to Refunded.
 */
package com.obnetor.xfdm.domain.model.payment

/** 订单状态。 */
enum class CheckoutOrderStatus {
    Pending,
    Paid,
    Expired,
    Cancelled,
    Refunded,
}
