/*
 * Calls onFirstFrameRendered on the view model each time it is invoked.
 */
package com.obnetor.xfdm.feature.play

class FirstFrameRenderedAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onFirstFrameRendered()
    }
}
