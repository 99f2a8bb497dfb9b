package com.obnetor.xfdm.data.supabase.home

import app.home.HomeAd
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only title lacks a default, so decoding fails when it is absent.
 */
@Serializable
data class HomeAdDto(
    val id: JsonElement = JsonPrimitive(""),
    @SerialName(value = "placement_code") val placementCode: String? = null,
    @SerialName(value = "row_no") val rowNo: Int? = null,
    @SerialName(value = "column_no") val columnNo: Int? = null,
    val title: String,
    @SerialName(value = "image_url") val imageUrl: String? = null,
    @SerialName(value = "click_url") val clickUrl: String? = null,
    @SerialName(value = "alt_text") val altText: String? = null,
    @SerialName(value = "updated_at") val updatedAt: String? = null,
) {
    /**
     * The row's own placement code wins; the fallback applies only when it is null.
     */
    fun toDomain(fallbackPlacementCode: String): HomeAd = HomeAd(
        id = HomeStringParser.toDisplayString(id),
        placementCode = placementCode ?: fallbackPlacementCode,
        rowNo = rowNo,
        columnNo = columnNo,
        title = title,
        imageUrl = imageUrl,
        clickUrl = clickUrl,
        altText = altText,
        updatedAt = updatedAt,
    )
}
