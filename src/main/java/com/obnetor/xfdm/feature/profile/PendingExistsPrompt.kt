/*
 * Holds an existing pending order's identifiers, expiry, message, product and payment method for a
 * prompt.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.payment.PayMethod

data class PendingExistsPrompt(
    val orderId: String,
    val tradeNo: String,
    val expiresAt: String,
    val message: String,
    val productId: String,
    val payMethod: PayMethod,
)
