/*
 * Passes the comment id straight to deleteComment, with no confirmation step here.
 */
package com.obnetor.xfdm.feature.play

class CommentDeleter(
    private val viewModel: PlayViewModel
) : (Long) -> Unit {
    override fun invoke(commentId: Long) = viewModel.deleteComment(commentId)
}
