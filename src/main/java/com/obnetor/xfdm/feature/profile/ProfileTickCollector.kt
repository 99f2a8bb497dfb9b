/*
 * Refreshes the view model's clock on every tick and ignores the tick value itself.
 */
package com.obnetor.xfdm.feature.profile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileTickCollector(
    private val viewModel: ProfileViewModel
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        onTick(value)
    }

    private fun onTick(tick: Long) {
        viewModel.refreshClock()
    }
}
