/*
 * Serializable argument carrying a single order id, written as p_order_id.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GetMyOrderParams(
    @SerialName("p_order_id")
    val orderId: String
)
