/*
 * Decodes one season row from JSON with snake_case keys and converts it into a MediaRecord.
 * Numeric fields are held as raw JsonElement, so decoding accepts any JSON form for them, and
 * DetailParsers turns them into Int or Double during conversion.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.MediaRecord
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.SerialName

/**
 * Every property has a default, so a row missing any key still decodes: title becomes empty, and
 * the flags become false.
 */
@Serializable
internal data class SeriesSeasonDto(
    val id: Long? = null,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") val releaseYear: JsonElement? = null,
    @SerialName("bangumi_score") val bangumiScore: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: JsonElement? = null,
    @SerialName("current_episodes") val currentEpisodes: JsonElement? = null,
    val format: String? = null,
    @SerialName("season_subtitle") val seasonSubtitle: String? = null,
    @SerialName("season_number") val seasonNumber: JsonElement? = null,
    @SerialName("requires_comprehensive") val requiresComprehensive: Boolean = false,
) {
    fun toDomainOrNull(): MediaRecord? {
        // A row without an id yields null instead of a MediaRecord, so callers must handle null.
        val safeId = id ?: return null
        return MediaRecord(
            id = safeId,
            title = title,
            coverUrl = coverUrl,
            releaseYear = DetailParsers.toIntOrNull(releaseYear),
            bangumiScore = DetailParsers.toDoubleOrNull(bangumiScore),
            isFinished = isFinished,
            totalEpisodes = DetailParsers.toIntOrNull(totalEpisodes),
            currentEpisodes = DetailParsers.toIntOrNull(currentEpisodes),
            format = format,
            seasonSubtitle = seasonSubtitle,
            seasonNumber = DetailParsers.toIntOrNull(seasonNumber),
            requiresComprehensive = requiresComprehensive,
        )
    }
}
