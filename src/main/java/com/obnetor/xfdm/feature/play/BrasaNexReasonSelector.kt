package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.play.BrasaNexReason

/**
 * Records the reason via the view model, while sending is a separate BrasaNexSubmitter
 * call.
 */
class BrasaNexReasonSelector(
    private val viewModel: PlayViewModel
) : (BrasaNexReason) -> Unit {
    override fun invoke(reason: BrasaNexReason) = viewModel.selectBrasaNexReason(reason)
}
