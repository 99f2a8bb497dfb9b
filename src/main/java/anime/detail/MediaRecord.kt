package anime.detail

/**
 * One season of the series an anime belongs to, as listed on its detail page. Only id, title,
 * isFinished and requiresComprehensive are always set.
 */
data class MediaRecord(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val releaseYear: Int?,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
    val seasonSubtitle: String?,
    val seasonNumber: Int?,
    val requiresComprehensive: Boolean,
)
