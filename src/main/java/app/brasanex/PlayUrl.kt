package app.brasanex

/**
 * A single candidate play URL for an episode.
 */
data class PlayUrl(
    val sourceId: Long,
    val sourceCode: String,
    val sourceName: String,
    val quality: String?,
    val url: String
)
