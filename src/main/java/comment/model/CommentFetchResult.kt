/*
 * Outcome of fetching one comment: the comment, or an error code with optional retry delay in
 * seconds, expiry and reason.
 */
package comment.model

import com.obnetor.xfdm.domain.model.comment.CommentErrorCode

sealed interface CommentFetchResult {
 data class Success(val comment: AnimeComment) : CommentFetchResult

 data class Failure(
  val code: CommentErrorCode,
  val retryAfterSeconds: Int?,
  val expiresAt: String?,
  val reason: String?,
 ) : CommentFetchResult
}
