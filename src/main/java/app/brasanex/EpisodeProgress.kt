/*
 * Records an episode's playback position in milliseconds, with nullable duration and player code
 * and a text timestamp.
 */
package app.brasanex

data class EpisodeProgress(
    val episodeId: Long,
    val positionMs: Long,
    val durationMs: Long?,
    val lastPlayerCode: String?,
    val lastPlayedAt: String
)
