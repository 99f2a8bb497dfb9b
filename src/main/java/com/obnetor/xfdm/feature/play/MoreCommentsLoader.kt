/*
 * Takes no argument, so loadMoreComments works only from state held in PlayViewModel.
 */
package com.obnetor.xfdm.feature.play

class MoreCommentsLoader(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.loadMoreComments()
}
