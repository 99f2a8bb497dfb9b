/*
 * Turns raw JSON response strings into detail domain objects through one shared lenient Json
 * instance, set up by a private builder extension. Each parse method decodes one response shape
 * and maps its DTOs to domain types, and rows that fail to convert are dropped instead of failing
 * the whole list. parseWatchState merges a favorite response and a progress response into one user
 * state.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.RelatedComic
import anime.detail.AnimeTmdbMetadata
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import javax.inject.Inject
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class AnimeDetailParser @Inject constructor() {
    /**
     * Unknown keys are skipped, absent fields fall back to null or their defaults, and coerced
     * input values take the property default instead of throwing.
     */
    val json = Json {
        configureJson()
    }

    fun parseAnimeDetail(rawJson: String, fetchedAtEpochMillis: Long?, fromCache: Boolean): RemoteAnimeDetailPublic? {
        // Returns null when the body is JSON null or when the payload mapping finds no anime
        // object; the raw text is kept beside the payload.
        val payload = json.decodeFromString<AnimeDetailResponseDto?>(rawJson)?.toDomainPayload(fetchedAtEpochMillis, fromCache) ?: return null
        return RemoteAnimeDetailPublic(rawJson = rawJson, payload = payload)
    }

    /**
     * Only the first row is used, so an empty array gives null.
     */
    fun parseFavoriteStatus(rawJson: String): FavoriteStatus? = json.decodeFromString<List<FavoriteStatusDto>>(rawJson).firstOrNull()?.toDomain()

    /**
     * JSON null and false both give false.
     */
    fun parseBoolean(rawJson: String): Boolean = json.decodeFromString<Boolean?>(rawJson) == true

    fun parseRelatedComics(rawJson: String): List<RelatedComic> =
        json.decodeFromString<List<RelatedComicDto>>(rawJson).mapNotNull { it.toDomainOrNull() }

    fun parseTmdbMetadata(rawJson: String): AnimeTmdbMetadata? =
        json.decodeFromString<TmdbMetadataDto?>(rawJson)?.toDomainOrNull()

    fun parseWatchState(favoriteJson: String, progressJson: String): AnimeUserDetailState {
        // Progress is the first row that converts; watched ids come from rows flagged watched,
        // skipping null ids, in a set so duplicates collapse.
        val progressRows = json.decodeFromString<List<PlayProgressDto>>(progressJson)
        return AnimeUserDetailState(
            favoriteStatus = parseFavoriteStatus(favoriteJson),
            progress = progressRows.firstNotNullOfOrNull { it.toDomainOrNull() },
            watchedEpisodeIds = progressRows.filter { it.isWatched }
                .mapNotNullTo(mutableSetOf()) { it.episodeId },
        )
    }

    private companion object {
        fun JsonBuilder.configureJson() {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
        }
    }
}
