/*
 * Serializable arguments for the set_play_progress RPC, mapping each field to its p_-prefixed
 * parameter name; duration and player code default to null.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SetPlayProgressRpcParams(
    @SerialName("p_episode_id") val episodeId: Long,
    @SerialName("p_position_ms") val positionMs: Int,
    @SerialName("p_duration_ms") val durationMs: Int? = null,
    @SerialName("p_player_code") val playerCode: String? = null,
)
