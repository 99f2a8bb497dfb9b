package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeDetail
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import app.timestamps.IsoTimestampParser

/**
 * Every property except id has a default, so kotlinx.serialization treats those keys as optional
 * and fills in the default when a key is absent, while a payload without id fails to decode.
 * Numeric columns are typed as JsonElement so decoding does not fix their JSON form.
 */
@Serializable
data class AnimeDetailDto(
    val id: Long,
    val title: String = "",
    @SerialName("title_original") val titleOriginal: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val description: String? = null,
    val region: String? = null,
    @SerialName("release_year") val releaseYear: JsonElement? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("current_episodes") val currentEpisodes: JsonElement? = null,
    @SerialName("total_episodes") val totalEpisodes: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("meta_tags") val metaTags: List<String> = emptyList(),
    val director: String? = null,
    val actors: List<String> = emptyList(),
    @SerialName("bangumi_score") val bangumiScore: JsonElement? = null,
    @SerialName("bangumi_rating_total") val bangumiRatingTotal: JsonElement? = null,
    val format: String? = null,
    @SerialName("view_count") val viewCount: JsonElement? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val remarks: String? = null,
    @SerialName("hiatus_until") val hiatusUntil: String? = null,
    @SerialName("season_subtitle") val seasonSubtitle: String? = null,
    @SerialName("season_number") val seasonNumber: JsonElement? = null,
    @SerialName("series_id") val seriesId: Long? = null,
    @SerialName("requires_comprehensive") val requiresComprehensive: Boolean = false,
    @SerialName("is_placeholder") val isPlaceholder: Boolean = false,
) {
    // Most fields pass through unchanged. Numeric fields become null when their DetailParsers
    // helper yields null, except viewCount, which falls back to 0L, so a null view_count produces
    // 0 and never null. When IsoTimestampParser yields null for hiatusUntil,
    // hiatusUntilEpochMillis is null too.
    fun toDomain(): AnimeDetail = AnimeDetail(
        id = id,
        title = title,
        titleOriginal = titleOriginal,
        coverUrl = coverUrl,
        description = description,
        region = region,
        releaseYear = DetailParsers.toIntOrNull(releaseYear),
        releaseDate = releaseDate,
        currentEpisodes = DetailParsers.toIntOrNull(currentEpisodes),
        totalEpisodes = DetailParsers.toIntOrNull(totalEpisodes),
        isFinished = isFinished,
        metaTags = metaTags,
        director = director,
        actors = actors,
        bangumiScore = DetailParsers.toDoubleOrNull(bangumiScore),
        bangumiRatingTotal = DetailParsers.toLongOrNull(bangumiRatingTotal),
        format = format,
        viewCount = DetailParsers.toLongOrNull(viewCount) ?: 0L,
        updatedAt = updatedAt,
        remarks = remarks,
        hiatusUntilEpochMillis = IsoTimestampParser.parseOrNull(hiatusUntil)?.toEpochMilli(),
        seasonSubtitle = seasonSubtitle,
        seasonNumber = DetailParsers.toIntOrNull(seasonNumber),
        seriesId = seriesId,
        requiresComprehensive = requiresComprehensive,
        isPlaceholder = isPlaceholder,
    )
}
