package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A favorited anime entry with its status and creation time.
 */
@Serializable
data class FavoriteAnimeDto(
    val status: Int = 0,
    @SerialName("created_at") val createdAt: String,
    val anime: FavoriteAnimeDetailDto? = null
)
