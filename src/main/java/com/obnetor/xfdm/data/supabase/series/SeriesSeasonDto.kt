package com.obnetor.xfdm.data.supabase.series

import app.series.SeriesSeason
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ta.i
import ta.r_2

/**
 * Every property has a default, so keys absent from the JSON decode to null, or to "" for title,
 * instead of failing.
 */
@Serializable
internal data class SeriesSeasonDto(
    val id: Long? = null,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") @Serializable(with = r_2::class) val releaseYear: i? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("bangumi_score") @Serializable(with = r_2::class) val bangumiScore: i? = null,
    @SerialName("is_finished") val isFinished: Boolean? = null,
    @SerialName("current_episodes") @Serializable(with = r_2::class) val currentEpisodes: i? = null,
    @SerialName("total_episodes") @Serializable(with = r_2::class) val totalEpisodes: i? = null,
    val format: String? = null,
    @SerialName("season_number") @Serializable(with = r_2::class) val seasonNumber: i? = null,
    @SerialName("season_subtitle") val seasonSubtitle: String? = null,
    @SerialName("view_count") @Serializable(with = r_2::class) val viewCount: i? = null,
    val region: String? = null,
) {
    fun toDomainOrNull(): SeriesSeason? {
        // A row without an id cannot become a SeriesSeason, so the whole row is discarded as null
        // rather than failing.
        val safeId = id ?: return null
        // Region is trimmed and a blank result becomes null, so "" and "  " both mean no region.
        return SeriesSeason(
            id = safeId,
            title = title,
            coverUrl = coverUrl,
            releaseYear = releaseYear.int,
            releaseDate = releaseDate,
            bangumiScore = bangumiScore.double,
            isFinished = isFinished,
            currentEpisodes = currentEpisodes.int,
            totalEpisodes = totalEpisodes.int,
            format = format,
            seasonNumber = seasonNumber.int,
            seasonSubtitle = seasonSubtitle,
            viewCount = viewCount.long,
            region = region?.trim()?.ifEmpty { null },
        )
    }
}
