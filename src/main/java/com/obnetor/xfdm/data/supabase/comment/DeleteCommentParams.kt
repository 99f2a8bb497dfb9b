/*
 * Argument object serialized with a single p_comment_id field.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteCommentParams(
    @SerialName("p_comment_id")
    val commentId: Long,
)
