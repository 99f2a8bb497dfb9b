/*
 * The outcome of reporting a comment is one of three cases: success with an optional report id, an
 * already-reported marker, or a failure code with an optional retry delay.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.comment.CommentReportErrorCode

sealed interface CommentReportResult {
    data class CommentReportSuccess(
        val reportId: Long?,
    ) : CommentReportResult {
        override fun toString(): String = "Success(reportId=$reportId)"
    }

    object CommentAlreadyReported : CommentReportResult {
        /**
         * Equality goes by type, so any instance compares equal to any other, and the constant
         * hashCode stays consistent with that.
         */
        override fun equals(other: Any?): Boolean = other is CommentAlreadyReported

        override fun hashCode(): Int = 513954192

        override fun toString(): String = "AlreadyReported"
    }

    data class CommentReportFailure(
        val code: CommentReportErrorCode,
        val retryAfterSeconds: Int? = null,
    ) : CommentReportResult {
        override fun toString(): String = "Failure(code=$code, retryAfterSeconds=$retryAfterSeconds)"
    }
}
