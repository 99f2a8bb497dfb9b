/*
 * Takes no argument and forwards each call to PlayViewModel.closePanel.
 */
package com.obnetor.xfdm.feature.play

class ClosePanelAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.closePanel()
}
