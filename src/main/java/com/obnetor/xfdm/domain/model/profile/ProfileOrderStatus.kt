package com.obnetor.xfdm.domain.model.profile

/**
 * Lists the statuses of a profile order, from Pending and Paid to Refunded, plus Unknown.
 */
enum class ProfileOrderStatus {
    Pending,
    Paid,
    Expired,
    Cancelled,
    Refunded,
    Unknown,
}
