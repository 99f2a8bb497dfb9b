/*
 * Carries the comment id and reaction text, serialized under the p_comment_id and p_reaction keys.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ToggleReactionParams(
    @SerialName("p_comment_id") val commentId: Long,
    @SerialName("p_reaction") val reaction: String,
)
