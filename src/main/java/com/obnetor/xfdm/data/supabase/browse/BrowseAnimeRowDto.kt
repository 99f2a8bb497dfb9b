package com.obnetor.xfdm.data.supabase.browse

import browse.BrowseAnime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; a missing title becomes an empty string, a missing
 * total_count becomes 0, is_finished becomes false, and every other field becomes null.
 */
@Serializable
data class BrowseAnimeRowDto(
    val id: Long,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("bangumi_score") val bangumiScore: Double? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    val format: String? = null,
    @SerialName("anime_type") val animeType: BrowseAnimeTypeDto? = null,
    @SerialName("total_count") val totalCount: Long = 0,
) {
    /**
     * totalCount is not passed on, and the type object is reduced to its name, so a null
     * anime_type gives a null typeName.
     */
    fun toDomain(): BrowseAnime =
        BrowseAnime(
            id = id,
            title = title,
            coverUrl = coverUrl,
            releaseYear = releaseYear,
            bangumiScore = bangumiScore,
            isFinished = isFinished,
            totalEpisodes = totalEpisodes,
            currentEpisodes = currentEpisodes,
            format = format,
            typeName = animeType?.name,
        )
}
