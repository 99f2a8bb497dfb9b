/*
 * Forwards the objectId and reason unchanged to CommentRepository.reportComment, without checking
 * either, and returns that call's result directly.
 */
package usecase2

import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.repository.CommentRepository

/**
 * Reports a comment.
 */
class ReportCommentUseCase(
    private val repository: CommentRepository
) {
    suspend fun reportComment(objectId: Long, reason: CommentReportReason) =
        repository.reportComment(objectId, reason)
}
