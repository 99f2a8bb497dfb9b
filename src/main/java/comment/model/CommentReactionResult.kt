/*
 * Outcome of changing a reaction: the viewer's resulting reaction, which may be null, and both
 * counts, or an error code with optional retry delay.
 */
package comment.model

import com.obnetor.xfdm.domain.model.comment.CommentErrorCode
import com.obnetor.xfdm.domain.model.comment.CommentReaction

sealed interface CommentReactionResult {
 data class Success(
  val reaction: CommentReaction?,
  val likeCount: Int,
  val dislikeCount: Int,
 ) : CommentReactionResult

 data class Failure(
  val code: CommentErrorCode,
  val retryAfterSeconds: Int?,
 ) : CommentReactionResult
}
