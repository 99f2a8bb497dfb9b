/*
 * Serializable request body that names an order by its trade number, with hypay syncing off unless
 * the caller asks for it.
 */
package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueryOrderRequest(
    @SerialName("trade_no") val tradeNo: String,
    @SerialName("sync_hypay") val syncHypay: Boolean = false,
)
