/*
 * Forwards the comment id and the chosen report reason, in that order, to
 * PlayViewModel.reportComment, adding no checks of its own.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.comment.CommentReportReason

class CommentReporter(
    private val viewModel: PlayViewModel
) : (Long, CommentReportReason) -> Unit {
    override fun invoke(commentId: Long, reason: CommentReportReason) =
        viewModel.reportComment(commentId, reason)
}
