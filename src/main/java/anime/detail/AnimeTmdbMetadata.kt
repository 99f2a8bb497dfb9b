/*
 * Holds TMDB metadata for an anime, where each poster, backdrop and logo has both a path and a CDN
 * URL, and every field except tmdbId may be null.
 */
package anime.detail

data class AnimeTmdbMetadata(
    val tmdbId: Long,
    val mediaType: String?,
    val overview: String?,
    val posterPath: String?,
    val posterCdnUrl: String?,
    val backdropPath: String?,
    val backdropCdnUrl: String?,
    val logoPath: String?,
    val logoCdnUrl: String?,
    val logoLanguage: String?,
    val inheritance: String?,
    val inheritedFromAnimeId: Long?,
    val inheritedFromMappingId: Long?,
    val syncedAt: String?,
)
