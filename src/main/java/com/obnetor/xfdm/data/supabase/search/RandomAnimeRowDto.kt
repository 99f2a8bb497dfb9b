package com.obnetor.xfdm.data.supabase.search

import app.anime.SearchRandomAnime
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Row shape of a random anime result. Field names follow the snake_case column names,
 * and every field except [id] has a default so missing columns still decode.
 */
@Serializable
internal data class RandomAnimeRowDto(
    val id: Long,
    val title: String = "",
    @SerialName("title_original") val titleOriginal: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val description: String? = null,
    val format: String? = null,
    @SerialName("meta_tags") val metaTags: List<String> = emptyList(),
    @SerialName("view_count") val viewCount: Long = 0,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    @SerialName("bangumi_score") val bangumiScore: Double? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
) {
    /**
     * Copies each property unchanged, so nullable columns stay null in the domain object, while an
     * absent meta_tags, view_count or is_finished arrives as an empty list, zero or false rather
     * than null.
     */
    fun toDomain(): SearchRandomAnime = SearchRandomAnime(
        id = id,
        title = title,
        titleOriginal = titleOriginal,
        coverUrl = coverUrl,
        description = description,
        format = format,
        metaTags = metaTags,
        viewCount = viewCount,
        isFinished = isFinished,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        bangumiScore = bangumiScore,
        releaseYear = releaseYear,
    )
}
