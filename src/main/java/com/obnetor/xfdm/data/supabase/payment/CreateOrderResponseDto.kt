/*
 * Holds the decoded reply to creating a payment order; every property has a default, so omitted
 * keys decode as ok false and null values.
 */
package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * amount is kept as a raw JsonElement, so a number, string or object all decode.
 */
@Serializable
data class CreateOrderResponseDto(
    val ok: Boolean = false,
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("trade_no")
    val tradeNo: String? = null,
    val amount: JsonElement? = null,
    @SerialName("pay_method")
    val payMethod: String? = null,
    @SerialName("pay_url")
    val payUrl: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    val error: String? = null,
    val message: String? = null,
)
