/*
 * Request body pairing an anime id with an episode id, sent under snake_case JSON keys.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DandanSyncRequestDto(
    @SerialName("anime_id") val animeId: Long,
    @SerialName("episode_id") val episodeId: Long,
)
