package anime.detail

/**
 * episodes is star-projected, so elements read back as Any? and need a cast.
 */
data class AnimeSource(
    val id: Long?,
    val code: String,
    val name: String,
    val episodes: List<*>,
)
