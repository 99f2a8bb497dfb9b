/*
 * Holds one anime's descriptive record: titles, artwork link, release and episode counts, finish
 * state, tags, credits, Bangumi score, view count, season and series links, and flags.
 */
package anime.detail

/**
 * Nullable fields stand for values that may be absent; isPlaceholder defaults to false when not
 * given.
 */
data class AnimeDetail(
    val id: Long,
    val title: String,
    val titleOriginal: String?,
    val coverUrl: String?,
    val description: String?,
    val region: String?,
    val releaseYear: Int?,
    val releaseDate: String?,
    val currentEpisodes: Int?,
    val totalEpisodes: Int?,
    val isFinished: Boolean,
    val metaTags: List<String>,
    val director: String?,
    val actors: List<String>,
    val bangumiScore: Double?,
    val bangumiRatingTotal: Long?,
    val format: String?,
    val viewCount: Long,
    val updatedAt: String?,
    val remarks: String?,
    val hiatusUntilEpochMillis: Long?,
    val seasonSubtitle: String?,
    val seasonNumber: Int?,
    val seriesId: Long?,
    val requiresComprehensive: Boolean,
    val isPlaceholder: Boolean = false,
)
