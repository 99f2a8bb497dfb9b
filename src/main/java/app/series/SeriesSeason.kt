/*
 * Describes one season; only id and title are required, and every other field, including the
 * string releaseDate and episode counts, may be null.
 */
package app.series

data class SeriesSeason(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val releaseYear: Int?,
    val releaseDate: String?,
    val bangumiScore: Double?,
    val isFinished: Boolean?,
    val currentEpisodes: Int?,
    val totalEpisodes: Int?,
    val format: String?,
    val seasonNumber: Int?,
    val seasonSubtitle: String?,
    val viewCount: Long?,
    val region: String?
)
