/*
 * Lists the failure categories for order creation: auth, bad product or pay method,
 * HypayUnavailable, and Unknown.
 */
package com.obnetor.xfdm.domain.model.payment

/** 创建订单的结构化错误码。 */
enum class CreateOrderErrorCode {
    Unauthorized,
    InvalidProduct,
    InvalidPayMethod,
    HypayUnavailable,
    Unknown,
}
