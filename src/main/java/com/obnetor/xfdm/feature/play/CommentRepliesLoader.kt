/*
 * Forwards the comment id unchanged to loadCommentReplies on the held view model.
 */
package com.obnetor.xfdm.feature.play

class CommentRepliesLoader(
    private val viewModel: PlayViewModel
) : (Long) -> Unit {
    override fun invoke(commentId: Long) = viewModel.loadCommentReplies(commentId)
}
