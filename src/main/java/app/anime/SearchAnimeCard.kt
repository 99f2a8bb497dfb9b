/*
 * Holds one anime search result as an immutable value, combining display text and cover with
 * catalogue metadata, counters and a ranking score.
 */
package app.anime

/**
 * Nullable fields may be missing for a given item, while id, title, the lists, view count, both
 * flags and rank are always set; as a data class, equality and copy cover every field.
 */
data class SearchAnimeCard(
    val id: Long,
    val title: String,
    val titleOriginal: String?,
    val pinyinName: String?,
    val aliases: List<String>,
    val coverUrl: String?,
    val description: String?,
    val director: String?,
    val actors: List<String>,
    val metaTags: List<String>,
    val typeId: Long?,
    val seriesId: Long?,
    val releaseYear: Int?,
    val releaseDate: String?,
    val viewCount: Long,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val isRecommended: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
    val animeType: AnimeTypeRef?,
    val rank: Double,
)
