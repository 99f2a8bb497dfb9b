/*
 * Lists the failure categories an order query can report: unauthorized, not found, or Unknown.
 */
package com.obnetor.xfdm.domain.model.payment

enum class QueryOrderErrorCode {
    Unauthorized,
    NotFound,
    Unknown,
}
