/*
 * Pairs the optional latest progress with the ids of watched episodes, and EMPTY holds neither.
 */
package anime.detail

data class CachedAnimeWatchProgress(
    val progress: AnimeProgress?,
    val watchedEpisodeIds: Set<Long>,
) {
    companion object {
        val EMPTY = CachedAnimeWatchProgress(progress = null, watchedEpisodeIds = emptySet<Long>())
    }
}
