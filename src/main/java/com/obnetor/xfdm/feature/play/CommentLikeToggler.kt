/*
 * Forwards the comment id to toggleCommentLike, holding no like state itself.
 */
package com.obnetor.xfdm.feature.play

class CommentLikeToggler(
    private val viewModel: PlayViewModel
) : (Long) -> Unit {
    override fun invoke(commentId: Long) = viewModel.toggleCommentLike(commentId)
}
