/*
 * Outcome of reporting a comment: success with an optional report id, already reported, or an
 * error code with optional retry delay.
 */
package comment.model

import com.obnetor.xfdm.domain.model.comment.CommentReportErrorCode

sealed interface CommentReportResult {
 data class Success(val reportId: Long?) : CommentReportResult
 data object AlreadyReported : CommentReportResult
 data class Failure(
  val code: CommentReportErrorCode,
  val retryAfterSeconds: Int?,
 ) : CommentReportResult
}
