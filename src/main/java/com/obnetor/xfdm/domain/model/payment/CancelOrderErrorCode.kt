/*
 * Lists the failure categories an order cancellation can report, with Unknown as the catch-all.
 */
package com.obnetor.xfdm.domain.model.payment

enum class CancelOrderErrorCode {
    Unauthorized,
    InvalidOrder,
    NotFound,
    HypayUnavailable,
    Unknown,
}
