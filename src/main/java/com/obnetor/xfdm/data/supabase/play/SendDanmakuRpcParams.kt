/*
 * Arguments for the send-danmaku RPC. SerialName keeps the p_-prefixed wire names, so properties
 * can be renamed without changing the request.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendDanmakuRpcParams(
    @SerialName("p_episode_id") val episodeId: Long,
    @SerialName("p_content") val content: String,
    @SerialName("p_v_time") val timeSeconds: Float,
    @SerialName("p_color") val color: String,
    @SerialName("p_mode") val mode: String,
)
