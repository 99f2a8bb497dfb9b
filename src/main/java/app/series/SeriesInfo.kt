package app.series

/**
 * Holds a series' id and title, plus optional original title, description and image URLs.
 */
data class SeriesInfo(
    val id: Long,
    val title: String,
    val titleOriginal: String?,
    val description: String?,
    val coverUrl: String?,
    val backdropUrl: String?
)
