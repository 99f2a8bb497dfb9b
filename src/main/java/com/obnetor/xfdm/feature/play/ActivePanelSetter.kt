/*
 * Forwards the chosen panel unchanged to PlayViewModel.openPanel on each call.
 */
package com.obnetor.xfdm.feature.play

class ActivePanelSetter(
    private val viewModel: PlayViewModel
) : (PlayPanel) -> Unit {
    override fun invoke(panel: PlayPanel) = viewModel.openPanel(panel)
}
