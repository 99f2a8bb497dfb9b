/*
 * Carries one episode's play-progress update. episodeId and positionMs are non-null, while
 * duration, player code and the trailing metadata fields may be null.
 */
package app.brasanex

data class SetPlayProgressInput(
    val episodeId: Long,
    val positionMs: Long,
    val durationMs: Long?,
    val playerCode: String?,
    val animeId: Long? = null,
    val animeTitle: String? = null,
    val animeCoverUrl: String? = null,
    val episodeNumber: String? = null,
    val episodeTitle: String? = null,
    val playbackGeneration: Long? = null,
)
