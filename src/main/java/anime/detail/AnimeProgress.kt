/*
 * Records how far one episode was played, in milliseconds, and when.
 */
package anime.detail

data class AnimeProgress(
    val episodeId: Long,
    val positionMs: Int,
    val durationMs: Int?,
    val lastPlayerCode: String?,
    val lastPlayedAt: String,
)
