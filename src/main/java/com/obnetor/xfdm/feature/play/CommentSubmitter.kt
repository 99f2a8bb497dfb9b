/*
 * Forwards the text and nullable reply id to postComment, passing a null reply id through as null.
 */
package com.obnetor.xfdm.feature.play

class CommentSubmitter(
    private val viewModel: PlayViewModel
) : (String, Long?) -> Unit {
    override fun invoke(text: String, replyId: Long?) = viewModel.postComment(text, replyId)
}
