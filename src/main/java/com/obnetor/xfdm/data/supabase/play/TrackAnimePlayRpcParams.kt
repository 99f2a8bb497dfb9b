/*
 * Serializable arguments for the track_anime_play RPC, naming anime, episode and fingerprint by
 * their p_-prefixed parameter names.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TrackAnimePlayRpcParams(
    @SerialName("p_anime_id") val animeId: Long,
    @SerialName("p_episode_id") val episodeId: Long,
    @SerialName("p_fingerprint") val fingerprint: String,
)
