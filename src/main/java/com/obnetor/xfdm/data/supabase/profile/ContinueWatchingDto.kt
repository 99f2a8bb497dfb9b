/*
 * Holds one continue-watching row decoded from snake_case JSON, pairing an anime with the episode
 * and playback position to resume.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only animeId, episodeId and lastPlayedAt lack defaults, so decoding throws if any is missing.
 * episodeNumber stays a raw JsonElement, so any JSON form decodes. A missing positionMs reads as
 * 0.
 */
@Serializable
data class ContinueWatchingDto(
    @SerialName("anime_id") val animeId: Long,
    @SerialName("anime_title") val animeTitle: String = "",
    @SerialName("anime_cover_url") val animeCoverUrl: String? = null,
    @SerialName("anime_total_episodes") val animeTotalEpisodes: Int? = null,
    @SerialName("anime_is_finished") val animeIsFinished: Boolean = false,
    @SerialName("episode_id") val episodeId: Long,
    @SerialName("episode_number") val episodeNumber: JsonElement? = null,
    @SerialName("episode_title") val episodeTitle: String? = null,
    @SerialName("position_ms") val positionMs: Int = 0,
    @SerialName("duration_ms") val durationMs: Int? = null,
    @SerialName("last_player_code") val lastPlayerCode: String? = null,
    @SerialName("last_played_at") val lastPlayedAt: String,
)
