/*
 * Holds one stored playback-progress row decoded from snake_case JSON keys and maps it to the
 * EpisodeProgress domain type, yielding null for rows without an episode id.
 */
package com.obnetor.xfdm.data.supabase.play

import app.brasanex.EpisodeProgress
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpisodeProgressDto(
    @SerialName("episode_id") val episodeId: Long? = null,
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("duration_ms") val durationMs: Long? = null,
    @SerialName("last_player_code") val lastPlayerCode: String? = null,
    @SerialName("last_played_at") val lastPlayedAt: String = "",
) {
    fun toDomainOrNull(): EpisodeProgress? =
        episodeId?.let {
            EpisodeProgress(
                episodeId = it,
                positionMs = positionMs,
                durationMs = durationMs,
                lastPlayerCode = lastPlayerCode,
                lastPlayedAt = lastPlayedAt,
            )
        }
}
