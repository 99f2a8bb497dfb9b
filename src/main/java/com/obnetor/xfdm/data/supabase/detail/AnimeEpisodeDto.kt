package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeEpisode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a default, so rows missing any column still decode.
 */
@Serializable
internal data class AnimeEpisodeDto(
    val id: Long? = null,
    @SerialName("episode_number")
    val episodeNumber: ta.i? = null,
    val kind: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerialName("duration_seconds")
    val durationSeconds: ta.i? = null,
    @SerialName("release_date")
    val releaseDate: String? = null,
    @SerialName("available_at")
    val availableAt: String? = null,
    @SerialName("stale_update_eligible_at")
    val staleUpdateEligibleAt: String? = null,
) {
    fun toDomainOrNull(): AnimeEpisode? {
        // Only the id is required; a row without one yields null rather than an episode.
        val episodeId = id ?: return null
        return AnimeEpisode(
            id = episodeId,
            episodeNumber = episodeNumber.toDoubleOrNull(),
            kind = kind,
            title = title,
            description = description,
            durationSeconds = durationSeconds.toIntOrNull(),
            releaseDate = releaseDate,
            availableAt = availableAt,
            staleUpdateEligibleAt = staleUpdateEligibleAt,
        )
    }
}
