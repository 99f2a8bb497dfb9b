package com.obnetor.xfdm.data.supabase.search

import app.anime.SearchAnimeCard
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so a row missing any other key still decodes. For
 * example, an absent view_count gives 0 and absent aliases give an empty list. Only a missing id
 * makes decoding fail.
 */
@Serializable
data class SearchAnimeRowDto(
    val id: Long,
    val title: String = "",
    @SerialName("title_original") val titleOriginal: String? = null,
    @SerialName("pinyin_name") val pinyinName: String? = null,
    val aliases: List<String> = emptyList(),
    @SerialName("cover_url") val coverUrl: String? = null,
    val description: String? = null,
    val director: String? = null,
    val actors: List<String> = emptyList(),
    @SerialName("meta_tags") val metaTags: List<String> = emptyList(),
    @SerialName("type_id") val typeId: Long? = null,
    @SerialName("series_id") val seriesId: Long? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("view_count") val viewCount: Long = 0L,
    @SerialName("bangumi_score") val bangumiScore: Double? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("is_recommended") val isRecommended: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    val format: String? = null,
    @SerialName("anime_type") val animeType: AnimeTypeDto? = null,
    val rank: Double = 0.0,
    @SerialName("total_count") val totalCount: Long = 0L,
) {
    fun toDomain(): SearchAnimeCard = SearchAnimeCard(
        id = id,
        title = title,
        titleOriginal = titleOriginal,
        pinyinName = pinyinName,
        aliases = aliases,
        coverUrl = coverUrl,
        description = description,
        director = director,
        actors = actors,
        metaTags = metaTags,
        typeId = typeId,
        seriesId = seriesId,
        releaseYear = releaseYear,
        releaseDate = releaseDate,
        viewCount = viewCount,
        bangumiScore = bangumiScore,
        isFinished = isFinished,
        isRecommended = isRecommended,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        format = format,
        animeType = animeType?.toDomain(),
        rank = rank,
    )
}
