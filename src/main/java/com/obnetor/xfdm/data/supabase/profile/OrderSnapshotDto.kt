/*
 * Holds an order snapshot decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so absent keys still decode, and originalPrice stays a raw
 * JsonElement of any JSON shape.
 */
@Serializable
data class OrderSnapshotDto(
    val name: String? = null,
    val legacy: Boolean = false,
    val month: Int? = null,
    @SerialName("matched_product") val matchedProduct: OrderMatchedProductDto? = null,
    @SerialName("product_name") val productName: String? = null,
    @SerialName("duration_days") val durationDays: Int? = null,
    @SerialName("original_price") val originalPrice: JsonElement? = null,
)
