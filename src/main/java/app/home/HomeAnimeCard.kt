/*
 * Immutable record of one anime entry; text fields, episode counts, score and year are nullable,
 * while tags, view count and the finished flag are required.
 */
package app.home

data class HomeAnimeCard(
    val id: Long,
    val title: String,
    val titleOriginal: String?,
    val coverUrl: String?,
    val description: String?,
    val format: String?,
    val metaTags: List<String>,
    val viewCount: Long,
    val isFinished: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val bangumiScore: Double?,
    val releaseYear: Int?,
)
