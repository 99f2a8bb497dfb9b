/*
 * Holds a compact anime entry with id, titles, cover, type id, year, score and a non-null rank.
 */
package app.anime

data class SearchSuggestion(
    val id: Long,
    val title: String,
    val titleOriginal: String?,
    val coverUrl: String?,
    val typeId: Long?,
    val releaseYear: Int?,
    val bangumiScore: Double?,
    val rank: Double,
)
