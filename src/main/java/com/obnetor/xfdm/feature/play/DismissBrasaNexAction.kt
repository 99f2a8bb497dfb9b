package com.obnetor.xfdm.feature.play

/**
 * Takes no argument and forwards directly to dismissBrasaNex on the view model.
 */
class DismissBrasaNexAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.dismissBrasaNex()
}
