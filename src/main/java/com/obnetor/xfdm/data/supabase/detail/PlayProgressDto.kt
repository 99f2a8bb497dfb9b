/*
 * Holds one deserialized play-progress row and derives from it a watched flag and an AnimeProgress
 * domain value, both read from the same immutable fields.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeProgress
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 播放进度行。
 * 字段通过 `@SerialName` 映射到 snake_case 列名。
 */
@Serializable
data class PlayProgressDto(
    @SerialName("episode_id") val episodeId: Long? = null,
    @SerialName("position_ms") val positionMs: Int = 0,
    @SerialName("duration_ms") val durationMs: Int? = null,
    @SerialName("last_player_code") val lastPlayerCode: String? = null,
    @SerialName("last_played_at") val lastPlayedAt: String = "",
) {
    val isWatched: Boolean
        get() {
            // A missing duration means the row is never watched.
            val d = durationMs ?: return false
            // The d > 0 check keeps out division by zero; e.g. 85000 ms of 100000 ms gives 0.85,
            // which counts as watched.
            return d > 0 && positionMs.toDouble() / d >= 0.85
        }

    fun toDomainOrNull(): AnimeProgress? {
        // Rows without an episode_id give null instead of an AnimeProgress.
        val id = episodeId ?: return null
        return AnimeProgress(
            id,
            positionMs,
            durationMs,
            lastPlayerCode,
            lastPlayedAt,
        )
    }
}
