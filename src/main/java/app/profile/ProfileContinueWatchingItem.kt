/*
 * Holds one continue-watching entry: an anime, the episode reached, and the playback position in
 * milliseconds, with duration and episode count nullable.
 */
package app.profile

data class ProfileContinueWatchingItem(
    val animeId: Long,
    val animeTitle: String,
    val animeCoverUrl: String?,
    val thumbnailUrl: String?,
    val totalEpisodes: Int?,
    val isFinished: Boolean,
    val episodeId: Long,
    val episodeNumber: String,
    val episodeTitle: String?,
    val positionMs: Int,
    val durationMs: Int?,
    val lastPlayerCode: String?,
    val lastPlayedAt: String
)
