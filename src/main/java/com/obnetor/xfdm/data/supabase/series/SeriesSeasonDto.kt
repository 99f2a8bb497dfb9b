/*
 * Decodes a series season record from JSON with kotlinx.serialization and maps it to the app's
 * SeriesSeason. Numeric columns stay as raw JsonElement values and are converted only during
 * mapping, through getInt, getDouble and getLong, and a record without an id yields null.
 */
package com.obnetor.xfdm.data.supabase.series

import app.series.SeriesSeason
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so keys missing from the JSON decode to null, or to an empty
 * title, instead of failing; SerialName maps the snake_case keys.
 */
@Serializable
internal data class SeriesSeasonDto(
    val id: Long? = null,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") val releaseYear: JsonElement? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("bangumi_score") val bangumiScore: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean? = null,
    @SerialName("current_episodes") val currentEpisodes: JsonElement? = null,
    @SerialName("total_episodes") val totalEpisodes: JsonElement? = null,
    val format: String? = null,
    @SerialName("season_number") val seasonNumber: JsonElement? = null,
    @SerialName("season_subtitle") val seasonSubtitle: String? = null,
    @SerialName("view_count") val viewCount: JsonElement? = null,
    val region: String? = null,
) {
    fun toDomainOrNull(): SeriesSeason? {
        // The id is the only field whose absence makes the mapping return null, which lets callers
        // drop such rows.
        val safeId = id ?: return null
        // Region is trimmed and a blank result becomes null, so both " " and "" map to null, while
        // the other strings pass through unchanged.
        return SeriesSeason(
            id = safeId,
            title = title,
            coverUrl = coverUrl,
            releaseYear = getInt(releaseYear),
            releaseDate = releaseDate,
            bangumiScore = getDouble(bangumiScore),
            isFinished = isFinished,
            currentEpisodes = getInt(currentEpisodes),
            totalEpisodes = getInt(totalEpisodes),
            format = format,
            seasonNumber = getInt(seasonNumber),
            seasonSubtitle = seasonSubtitle,
            viewCount = getLong(viewCount),
            region = region?.trim()?.ifEmpty { null },
        )
    }
}
