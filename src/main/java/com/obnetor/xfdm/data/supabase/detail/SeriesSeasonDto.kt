package com.obnetor.xfdm.data.supabase.detail

import anime.detail.MediaRecord
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import ta.i

/**
 * Defaults let rows missing a key still decode. Absent booleans read as false and an absent title
 * as an empty string. SerialName maps the snake_case column names.
 */
@Serializable
internal data class SeriesSeasonDto(
    val id: Long? = null,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") val releaseYear: i? = null,
    @SerialName("bangumi_score") val bangumiScore: i? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: i? = null,
    @SerialName("current_episodes") val currentEpisodes: i? = null,
    val format: String? = null,
    @SerialName("season_subtitle") val seasonSubtitle: String? = null,
    @SerialName("season_number") val seasonNumber: i? = null,
    @SerialName("requires_comprehensive") val requiresComprehensive: Boolean = false,
) {
    fun toDomainOrNull(): MediaRecord? {
        // A row without an id yields no record instead of one with an invented id, so callers must
        // drop nulls.
        val safeId = id ?: return null
        return MediaRecord(
            id = safeId,
            title = title,
            coverUrl = coverUrl,
            releaseYear = releaseYear.toIntOrNull(),
            bangumiScore = bangumiScore.toDoubleOrNull(),
            isFinished = isFinished,
            totalEpisodes = totalEpisodes.toIntOrNull(),
            currentEpisodes = currentEpisodes.toIntOrNull(),
            format = format,
            seasonSubtitle = seasonSubtitle,
            seasonNumber = seasonNumber.toIntOrNull(),
            requiresComprehensive = requiresComprehensive,
        )
    }
}
