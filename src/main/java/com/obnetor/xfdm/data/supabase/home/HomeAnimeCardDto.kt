/*
 * Decodes a home-screen row into a DTO and maps it to three card models. toAnimeCard is the shared
 * base: it picks each card field from a chain of alternative columns. toScheduleCard and
 * toSeriesCard each build that base card and add schedule or ranking fields. Defaults let one DTO
 * read rows of different shapes.
 */
package com.obnetor.xfdm.data.supabase.home

import app.home.HomeAnimeCard
import app.home.HomeScheduleCard
import app.home.HomeSeriesCard
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.timestamps.IsoTimestampParser

/**
 * Every property has a default, so a JSON object missing any key still decodes: the title becomes
 * empty, tags an empty list, flags false and the rest null.
 */
@Serializable
data class HomeAnimeCardDto(
    val id: Long? = null,
    @SerialName("series_id") val seriesId: Long? = null,
    val title: String = "",
    @SerialName("title_original") val titleOriginal: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val description: String? = null,
    val format: String? = null,
    @SerialName("meta_tags") val metaTags: List<String> = emptyList(),
    @SerialName("view_count") val viewCount: Long? = null,
    @SerialName("total_views") val totalViews: Long? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    @SerialName("bangumi_score") val bangumiScore: Double? = null,
    val score: Double? = null,
    @SerialName("avg_bayesian") val avgBayesian: Double? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("latest_year") val latestYear: Int? = null,
    val weekday: Int? = null,
    @SerialName("is_updated_today") val isUpdatedToday: Boolean = false,
    @SerialName("hiatus_until") val hiatusUntil: String? = null,
    @SerialName("update_text") val updateText: String? = null,
    val rank: Int? = null,
) {
    /**
     * Each Elvis chain takes the first non-null column. For example, id null and seriesId 42 gives
     * 42, and both null gives 0. The score falls through bangumiScore, score and avgBayesian and
     * may stay null, as may releaseYear.
     */
    fun toAnimeCard(): HomeAnimeCard =
        HomeAnimeCard(
            id = id ?: seriesId ?: 0L,
            title = title,
            titleOriginal = titleOriginal,
            coverUrl = coverUrl,
            description = description,
            format = format,
            metaTags = metaTags,
            viewCount = viewCount ?: totalViews ?: 0L,
            isFinished = isFinished,
            totalEpisodes = totalEpisodes,
            currentEpisodes = currentEpisodes,
            bangumiScore = bangumiScore ?: score ?: avgBayesian,
            releaseYear = releaseYear ?: latestYear,
        )

    /**
     * When IsoTimestampParser.parseOrNull returns null, hiatusUntilEpochMillis stays null;
     * otherwise the instant becomes epoch milliseconds.
     */
    fun toScheduleCard(): HomeScheduleCard =
        HomeScheduleCard(
            anime = toAnimeCard(),
            weekday = weekday,
            isUpdatedToday = isUpdatedToday,
            updateText = updateText,
            hiatusUntilEpochMillis = IsoTimestampParser.parseOrNull(hiatusUntil)?.toEpochMilli(),
        )

    /**
     * The rank passes through unchanged and may be null.
     */
    fun toSeriesCard(): HomeSeriesCard =
        HomeSeriesCard(
            anime = toAnimeCard(),
            rank = rank,
        )
}
