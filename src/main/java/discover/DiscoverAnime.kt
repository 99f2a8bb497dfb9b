/*
 * Holds one discovery entry, where nullable fields such as cover, year, score and episode counts
 * may be missing.
 */
package discover

data class DiscoverAnime(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val metaTags: List<String>,
    val releaseYear: Int?,
    val viewCount: Long,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
)
