/*
 * Passes the selected PlayTab unchanged to selectTab on the held view model.
 */
package com.obnetor.xfdm.feature.play

class TabSelector(
    private val viewModel: PlayViewModel
) : (PlayTab) -> Unit {
    override fun invoke(tab: PlayTab) = viewModel.selectTab(tab)
}
