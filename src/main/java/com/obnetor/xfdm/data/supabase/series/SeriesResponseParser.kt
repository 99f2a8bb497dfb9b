/*
 * Builds one SeriesDetail from raw JSON arrays of series, score and season rows, plus TMDB JSON
 * for each season. All of it is decoded with the shared Json instance. pickArtwork then chooses
 * the images passed into the series. parseSeasonIds returns the season ids, which are the keys
 * pickArtwork looks up in tmdbJsonByAnimeId.
 */
package com.obnetor.xfdm.data.supabase.series

import app.series.SeriesDetail
import app.series.SeriesSeason
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class SeriesResponseParser @Inject constructor() {
    /**
     * Unknown keys are skipped and syntax stays strict. coerceInputValues turns invalid values,
     * such as null for a non-null field that has a default, into that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        coerceInputValues = true
    }

    data class SeriesArtwork(
        val coverUrl: String?,
        val backdropUrl: String?,
    )

    /**
     * Seasons whose id is null are left out, and malformed JSON throws.
     */
    fun parseSeasonIds(seasonsJson: String): List<Long> {
        val seasons = json.decodeFromString(ListSerializer(SeriesSeasonDto.serializer()), seasonsJson)
        return seasons.mapNotNull { it.id }
    }

    fun parseSeriesDetail(
        seriesJson: String,
        scoreJson: String,
        seasonsJson: String,
        tmdbJsonByAnimeId: Map<Long, String>,
    ): SeriesDetail? {
        // Only the first row of each array counts. An empty series array returns null before the
        // score and seasons are decoded.
        val series = json.decodeFromString(ListSerializer(SeriesInfoDto.serializer()), seriesJson).firstOrNull()
            ?: return null
        val score = json.decodeFromString(ListSerializer(SeriesScoreDto.serializer()), scoreJson)
            .firstOrNull()
            ?.toDomain()
        val seasons = json.decodeFromString(ListSerializer(SeriesSeasonDto.serializer()), seasonsJson)
            .mapNotNull { it.toDomainOrNull() }
        val artwork = pickArtwork(seasons = seasons, tmdbJsonByAnimeId = tmdbJsonByAnimeId)

        return SeriesDetail(
            series = series.toDomain(
                coverUrlOverride = artwork.coverUrl,
                backdropUrl = artwork.backdropUrl,
            ),
            score = score,
            seasons = seasons,
        )
    }

    // TMDB artwork takes precedence; the first usable season cover is the fallback for both images.
    private fun pickArtwork(
        seasons: List<SeriesSeason>,
        tmdbJsonByAnimeId: Map<Long, String>,
    ): SeriesArtwork {
        // Seasons with no TMDB entry, or whose payload fails to decode, are dropped quietly. The
        // other decodes throw instead.
        val tmdbItems = seasons.mapNotNull { season ->
            val payload = tmdbJsonByAnimeId[season.id] ?: return@mapNotNull null
            runCatching { json.decodeFromString(SeriesTmdbMetadataDto.serializer(), payload) }.getOrNull()
        }
        val fallbackCover = seasons.firstNotNullOfOrNull { nonBlankOrNull(it.coverUrl) }
        // For example, if TMDB item 1 has poster P and no backdrop, and item 2 has backdrop B, the
        // result is cover P and backdrop B.
        return SeriesArtwork(
            coverUrl = tmdbItems.firstNotNullOfOrNull { it.posterUrl } ?: fallbackCover,
            backdropUrl = tmdbItems.firstNotNullOfOrNull { it.backdropUrl } ?: fallbackCover,
        )
    }
}
