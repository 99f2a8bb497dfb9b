package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 订单匹配到的商品：名称 / 天数 / 原价，均可缺省。
 */
@Serializable
data class OrderMatchedProductDto(
    val name: String? = null,
    @SerialName("duration_days") val durationDays: Int? = null,
    @SerialName("current_original_price") val currentOriginalPrice: JsonElement? = null,
)
