/*
 * Argument object for the danmaku report RPC; each property is serialized under its p_-prefixed
 * parameter name.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReportDanmakuRpcParams(
    @SerialName("p_target_type") val targetType: String,
    @SerialName("p_target_id") val targetId: Long,
    @SerialName("p_reason") val reason: String,
)
