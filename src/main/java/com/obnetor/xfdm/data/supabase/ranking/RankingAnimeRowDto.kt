package com.obnetor.xfdm.data.supabase.ranking

import ranking.RankingAnime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Row shape of an anime ranking result.
 */
@Serializable
internal data class RankingAnimeRowDto(
    val id: Long,
    val title: String = "",
    @SerialName("title_original") val titleOriginal: String? = null,
    @SerialName("pinyin_name") val pinyinName: String? = null,
    val aliases: List<String>? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val description: String? = null,
    val director: String? = null,
    val actors: List<String>? = null,
    @SerialName("meta_tags") val metaTags: List<String>? = null,
    @SerialName("type_id") val typeId: Long? = null,
    @SerialName("series_id") val seriesId: Long? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("view_count") val viewCount: Long = 0,
    @SerialName("bangumi_score")
    val bangumiScore: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("is_recommended") val isRecommended: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    val format: String? = null,
    @SerialName("anime_type") val animeType: RankingAnimeTypeDto? = null,
    val score: JsonElement? = null,
    val rank: Int = 0,
    @SerialName("total_count") val totalCount: Long = 0,
) {
    /**
     * Null lists from the row become empty lists, so the domain object never holds null aliases,
     * actors or tags. The nested anime type is converted only when present. Both scores go through
     * readDouble: bangumiScore keeps a null result, while score falls back to 0.0, so a row with
     * no readable score ranks as 0.0.
     */
    fun toDomain(): RankingAnime = RankingAnime(
        id = id,
        title = title,
        titleOriginal = titleOriginal,
        pinyinName = pinyinName,
        aliases = aliases.orEmpty(),
        coverUrl = coverUrl,
        description = description,
        director = director,
        actors = actors.orEmpty(),
        metaTags = metaTags.orEmpty(),
        typeId = typeId,
        seriesId = seriesId,
        releaseYear = releaseYear,
        releaseDate = releaseDate,
        viewCount = viewCount,
        bangumiScore = bangumiScore.readDouble(),
        isFinished = isFinished,
        isRecommended = isRecommended,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        format = format,
        animeType = animeType?.toDomain(),
        score = score.readDouble() ?: 0.0,
        rank = rank,
    )
}
