/*
 * Decodes the detail response body and maps it to AnimeDetailPayload, giving null when the anime
 * object is missing. Lists default to empty, so absent keys still decode. Episodes come from the
 * direct list, or, if that list maps to nothing, from the sources' episodes. User fields, related
 * comics and TMDB metadata are left empty or null here.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeDetailPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AnimeDetailResponseDto(
    val anime: AnimeDetailDto? = null,
    val sources: List<AnimeSourceDto> = emptyList(),
    val episodes: List<AnimeEpisodeDto> = emptyList(),
    val related: List<RelatedAnimeDto> = emptyList(),
    @SerialName("series_seasons")
    val seriesSeasons: List<SeriesSeasonDto> = emptyList(),
) {
    /**
     * Any episode, related entry or season row that fails conversion is dropped instead of failing
     * the payload.
     */
    fun toDomainPayload(fetchedAtEpochMillis: Long?, fromCache: Boolean): AnimeDetailPayload? {
        val detail = anime?.toDomain() ?: return null
        val domainSources = sources.map { it.toDomain() }
        val episodes = episodes.mapNotNull { it.toDomainOrNull() }
        // Episodes from all sources in order, keeping the first per episodeId; two sources both
        // listing the same id give one entry.
        val sourceEpisodes = domainSources
            .flatMap { it.episodes }
            .distinctBy { it.episodeId }
        // Seasons that convert are passed with the anime detail to mergeAndSortItems.
        val seasonVideos = DetailParsers.mergeAndSortItems(
            seriesSeasons.mapNotNull { it.toDomainOrNull() },
            detail,
        )
        return AnimeDetailPayload(
            anime = detail,
            sources = domainSources,
            // Fall back to the episodes collected from the sources when none are listed directly.
            episodes = episodes.ifEmpty { sourceEpisodes },
            related = related.mapNotNull { it.toDomainOrNull() },
            seriesSeasons = seasonVideos,
            relatedComics = emptyList(),
            favoriteStatus = null,
            progress = null,
            watchedEpisodeIds = emptySet(),
            tmdbMetadata = null,
            fetchedAtEpochMillis = fetchedAtEpochMillis,
            isFromCache = fromCache,
        )
    }
}
