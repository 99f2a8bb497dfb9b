/*
 * Holds a comment report's target type, id and reason, serialized under p_-prefixed JSON keys.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReportCommentParams(
    @SerialName("p_target_type") val targetType: String,
    @SerialName("p_target_id") val targetId: Long,
    @SerialName("p_reason") val reason: String
)
