/*
 * Holds one membership plan record decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to Kotlin properties.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Price fields stay raw JsonElement, so any JSON shape decodes without a fixed numeric type;
 * absent optional keys become null, or false for the two flags.
 */
@Serializable
data class MembershipPlanDto(
    val id: String,
    val name: String,
    val description: String? = null,
    @SerialName("duration_days")
    val durationDays: Int? = null,
    val price: JsonElement? = null,
    @SerialName("original_price")
    val originalPrice: JsonElement? = null,
    val badge: String? = null,
    @SerialName("is_recommended")
    val isRecommended: Boolean = false,
    @SerialName("is_permanent")
    val isPermanent: Boolean = false,
    @SerialName("promotion_start_at")
    val promotionStartAt: String? = null,
    @SerialName("promotion_end_at")
    val promotionEndAt: String? = null,
)
