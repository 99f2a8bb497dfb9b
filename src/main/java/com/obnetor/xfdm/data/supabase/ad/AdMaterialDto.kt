/*
 * Maps one JSON ad material row, keyed by snake_case names, onto a data class and copies it into
 * RemoteAdMaterial. The fields alt_text, starts_at and expires_at become null and sort_order
 * becomes 0 when the row omits them; every other field must be present.
 */
package com.obnetor.xfdm.data.supabase.ad

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdMaterialDto(
    val id: String,
    @SerialName("placement_code")
    val placementCode: String,
    @SerialName("row_no")
    val row: Int,
    @SerialName("column_no")
    val column: Int,
    val title: String,
    @SerialName("image_url")
    val imageUrl: String,
    @SerialName("click_url")
    val clickUrl: String,
    @SerialName("alt_text")
    val altText: String? = null,
    @SerialName("starts_at")
    val startsAt: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("sort_order")
    val sortOrder: Int = 0
) {
    /**
     * Copies each field one to one with no conversion, so startsAt and expiresAt stay as the raw
     * strings from the JSON.
     */
    fun toRemote(): RemoteAdMaterial {
        return RemoteAdMaterial(
            id = id,
            placementCode = placementCode,
            row = row,
            column = column,
            title = title,
            imageUrl = imageUrl,
            clickUrl = clickUrl,
            altText = altText,
            startsAt = startsAt,
            expiresAt = expiresAt,
            sortOrder = sortOrder
        )
    }
}
