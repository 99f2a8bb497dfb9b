/*
 * Playback request body: an action string plus the episode id, serialized under the key
 * episode_id.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidPlaybackRequestDto(
    val action: String,
    @SerialName("episode_id") val episodeId: Long,
)
