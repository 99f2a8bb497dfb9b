package com.obnetor.xfdm.domain.model.profile

/**
 * Lists order list filters, each with an apiStatus string that is null only for All.
 */
enum class ProfileOrderFilter(val apiStatus: String?) {
    All(null),
    Pending("pending"),
    Paid("paid"),
    Refunded("refunded"),
}
