/*
 * Turns a serialized delete-comment reply into a CommentActionResult for callers.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.Serializable
import comment.model.CommentActionResult

@Serializable
internal data class DeleteCommentResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
) {
    /**
     * A missing ok field defaults to false, which yields Failure with the parsed error code.
     */
    fun toResult(): CommentActionResult =
        if (ok) {
            CommentActionResult.Success
        } else {
            CommentActionResult.Failure(parseCommentErrorCode(error))
        }
}
