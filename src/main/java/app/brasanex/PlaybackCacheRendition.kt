package app.brasanex

/**
 * One cache-scoped rendition.
 */
data class PlaybackCacheRendition(
    val id: String,
    val pathPrefix: String,
)
