package com.obnetor.xfdm.feature.play

/**
 * Takes no input, so submitBrasaNex works only from state held in PlayViewModel.
 */
class BrasaNexSubmitter(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.submitBrasaNex()
}
