/*
 * Decodes one favorite anime's details from JSON, mapping snake_case keys through SerialName; keys
 * missing from the payload take the listed defaults.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id has no default, so decoding fails without it; bangumiScore stays a raw JsonElement so a
 * value of any JSON type decodes.
 */
@Serializable
data class FavoriteAnimeDetailDto(
    val id: Long,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("bangumi_score") val bangumiScore: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    val format: String? = null
)
