/*
 * Summarises a related anime, with an optional cover, year, score and episode counts.
 */
package anime.detail

data class RelatedAnime(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val releaseYear: Int?,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
)
