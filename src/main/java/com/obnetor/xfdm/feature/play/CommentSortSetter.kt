/*
 * Hands the selected CommentSort value unchanged to selectCommentSort on the view model.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.comment.CommentSort

class CommentSortSetter(
    private val viewModel: PlayViewModel
) : (CommentSort) -> Unit {
    override fun invoke(sort: CommentSort) = viewModel.selectCommentSort(sort)
}
