package com.obnetor.xfdm.feature.play

/**
 * Forwards the description untrimmed and unvalidated to updateBrasaNexDescription.
 */
class BrasaNexDescriptionUpdater(
    private val viewModel: PlayViewModel
) : (String) -> Unit {
    override fun invoke(description: String) = viewModel.updateBrasaNexDescription(description)
}
