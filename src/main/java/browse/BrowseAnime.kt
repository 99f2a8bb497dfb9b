/*
 * Holds one anime entry for browsing; any nullable field may be absent, and equality compares all
 * ten fields.
 */
package browse

data class BrowseAnime(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val releaseYear: Int?,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
    val typeName: String?
)
