package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeEpisode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class AnimeEpisodeDto(
    val id: Long? = null,
    @SerialName("episode_number")
    val episodeNumber: JsonElement? = null,
    val kind: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerialName("duration_seconds")
    val durationSeconds: JsonElement? = null,
    @SerialName("release_date")
    val releaseDate: String? = null,
    @SerialName("available_at")
    val availableAt: String? = null,
    @SerialName("stale_update_eligible_at")
    val staleUpdateEligibleAt: String? = null,
) {
    fun toDomainOrNull(): AnimeEpisode? {
        // A row without an id yields null instead of an episode, while every other field may stay
        // null.
        val episodeId = id ?: return null
        // The episode number becomes a Double and the duration an Int through DetailParsers, and
        // the date strings pass through unparsed.
        return AnimeEpisode(
            episodeId = episodeId,
            episodeNumber = DetailParsers.toDoubleOrNull(episodeNumber),
            kind = kind,
            title = title,
            description = description,
            durationSeconds = DetailParsers.toIntOrNull(durationSeconds),
            releaseDate = releaseDate,
            availableAt = availableAt,
            staleUpdateEligibleAt = staleUpdateEligibleAt,
        )
    }
}
