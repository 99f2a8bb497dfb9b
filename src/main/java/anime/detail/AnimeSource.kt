package anime.detail

/**
 * sourceId may be null; code and name are always set.
 */
data class AnimeSource(
    val id: Long?,
    val code: String,
    val name: String,
    val episodes: List<AnimeEpisode>,
)
