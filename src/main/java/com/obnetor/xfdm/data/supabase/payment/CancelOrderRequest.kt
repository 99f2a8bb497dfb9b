/*
 * Serializable request body naming the order to cancel, sent under the key order_id.
 */
package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelOrderRequest(
    @SerialName("order_id") val orderId: String,
)
