/*
 * Takes no argument and forwards directly to openBrasaNex on the view model.
 */
package com.obnetor.xfdm.feature.play

class OpenBrasaNexAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openBrasaNex()
}
