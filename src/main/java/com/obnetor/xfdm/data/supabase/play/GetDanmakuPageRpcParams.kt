/*
 * Serializes episode id, after id and limit under the p_episode_id, p_after_id and p_limit keys.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GetDanmakuPageRpcParams(
    @SerialName("p_episode_id") val episodeId: Long,
    @SerialName("p_after_id") val afterId: Long,
    @SerialName("p_limit") val limit: Int
)
