/*
 * Outcome of a comment action: success, or failure with an error code.
 */
package comment.model

import com.obnetor.xfdm.domain.model.comment.CommentErrorCode

sealed interface CommentActionResult {
    data object Success : CommentActionResult
    data class Failure(val code: CommentErrorCode,) : CommentActionResult
}
