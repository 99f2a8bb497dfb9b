/*
 * Takes no argument and forwards each call to playPrevious on the view model.
 */
package com.obnetor.xfdm.feature.play

class PlayPreviousAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.playPrevious()
}
