/*
 * Bundles an anime's detail with its sources, episodes, related titles and comics, favorite
 * status, watch progress, watched episode ids and cache facts. resolvePlaybackTarget decides where
 * playback begins: it resumes saved progress when that episode exists in some source. Otherwise it
 * starts the first episode of the first source that has episodes.
 */
package anime.detail

import com.obnetor.xfdm.domain.model.detail.AnimePlaybackKind
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

data class AnimeDetailPayload(
    val anime: AnimeDetail,
    val sources: List<AnimeSource>,
    val episodes: List<AnimeEpisode>,
    val related: List<RelatedAnime>,
    val seriesSeasons: List<MediaRecord>,
    val relatedComics: List<RelatedComic>,
    val favoriteStatus: FavoriteStatus?,
    val progress: AnimeProgress?,
    val watchedEpisodeIds: Set<Long>,
    val tmdbMetadata: AnimeTmdbMetadata?,
    val fetchedAtEpochMillis: Long?,
    val isFromCache: Boolean,
    val offlineArtwork: AnimeDetailOfflineArtwork = AnimeDetailOfflineArtwork(),
) {
    /**
     * Concatenates top-level episodes before every source's episodes and keeps the first entry per
     * episodeId, so top-level entries win over source copies; the list is rebuilt on each read.
     */
    val distinctEpisodes: List<AnimeEpisode>
        get() = (episodes + sources.flatMap { it.episodes }).distinctBy { it.episodeId }

    val playbackTarget: AnimePlaybackTarget?
        get() = resolvePlaybackTarget()

    fun resolvePlaybackTarget(): AnimePlaybackTarget? {
        val progress = progress
        val targetEpisodeId = progress?.episodeId
        if (progress != null && targetEpisodeId != null) {
            // Prefers the source whose code equals the last player code and that holds the
            // episode, then falls back to the first source holding it in list order.
            val matchedSource = sources.firstOrNull { source ->
                source.code == progress.lastPlayerCode && source.episodes.any { it.episodeId == targetEpisodeId }
            } ?: sources.firstOrNull { source ->
                source.episodes.any { it.episodeId == targetEpisodeId }
            }
            val matchedEpisode = matchedSource?.episodes?.firstOrNull { it.episodeId == targetEpisodeId }
            if (matchedSource != null && matchedEpisode != null) {
                return AnimePlaybackTarget(
                    kind = AnimePlaybackKind.Continue,
                    sourceId = matchedSource.id,
                    sourceCode = matchedSource.code,
                    sourceName = matchedSource.name,
                    episodeId = matchedEpisode.episodeId,
                    episodeTitle = matchedEpisode.title,
                    startPositionMs = progress.positionMs,
                )
            }
        }
        // Reached when progress is null, has no episode id, or its episode is in no source;
        // returns null if no source has episodes.
        val firstSource = sources.firstOrNull { it.episodes.isNotEmpty() } ?: return null
        val firstEpisode = firstSource.episodes.first()
        // A fresh start carries no start position, unlike the Continue case which reuses
        // progress.positionMs.
        return AnimePlaybackTarget(
            kind = AnimePlaybackKind.Start,
            sourceId = firstSource.id,
            sourceCode = firstSource.code,
            sourceName = firstSource.name,
            episodeId = firstEpisode.episodeId,
            episodeTitle = firstEpisode.title,
            startPositionMs = null,
        )
    }
}
