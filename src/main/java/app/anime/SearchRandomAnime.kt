/*
 * Carries a smaller anime record than the search card, with display text, counters, episode counts
 * and release details but no rank, aliases, people or type fields.
 */
package app.anime

/**
 * Nullable fields mark data an item may lack, and two instances are equal only when every field
 * matches.
 */
data class SearchRandomAnime(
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
