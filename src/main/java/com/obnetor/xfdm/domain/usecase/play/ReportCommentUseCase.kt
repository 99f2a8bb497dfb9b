/*
 * Reports a comment by forwarding its id and reason to PlaybackRepository.reportDanmaku, returning
 * that call's result unchanged.
 */
package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.repository.PlaybackRepository

class ReportCommentUseCase(
    private val repository: PlaybackRepository
) {
    suspend operator fun invoke(
        commentId: Long,
        reason: CommentReportReason
    ) = repository.reportDanmaku(commentId, reason)
}
