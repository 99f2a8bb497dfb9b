package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * An order as the order functions return it; amount may be a number or a numeric string.
 */
@Serializable
data class QueryOrderDto(
    val id: String? = null,
    @SerialName("trade_no") val tradeNo: String? = null,
    val amount: JsonElement? = null,
    val status: String? = null,
    @SerialName("pay_url") val payUrl: String? = null,
    @SerialName("pay_method") val payMethod: String? = null,
    @SerialName("product_snapshot") val productSnapshot: JsonObject? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("can_cancel") val canCancel: Boolean = false,
)
