/*
 * Holds one order record decoded with kotlinx.serialization, mapping its snake_case JSON keys to
 * Kotlin properties.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, trade_no and created_at lack defaults, so decoding fails without them. Amount stays a
 * raw JsonElement, so a number or a string both decode.
 */
@Serializable
data class OrderDto(
    val id: String,
    @SerialName("trade_no") val tradeNo: String,
    val amount: JsonElement? = null,
    val status: String = "",
    @SerialName("created_at") val createdAt: String,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("pay_method") val payMethod: String? = null,
    @SerialName("pay_url") val payUrl: String? = null,
    @SerialName("product_id") val productId: String? = null,
    @SerialName("product_snapshot") val productSnapshot: OrderSnapshotDto? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("can_cancel") val canCancel: Boolean = false,
)
