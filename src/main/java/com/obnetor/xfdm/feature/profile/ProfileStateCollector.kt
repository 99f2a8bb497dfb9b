/*
 * Copies the primary badge from each badge snapshot into a loaded profile state, and a null
 * snapshot clears the badge.
 */
package com.obnetor.xfdm.feature.profile

import app.badge.model.MyBadgesSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileStateCollector(
    private val viewModel: ProfileViewModel
) : FlowCollector<MyBadgesSnapshot?> {
    override suspend fun emit(value: MyBadgesSnapshot?) {
        applyUpdate(value)
    }

    private fun applyUpdate(snapshot: MyBadgesSnapshot?) {
        // Snapshots that arrive before a profile is loaded are dropped.
        val currentState = viewModel.uiState.value as? ProfileUiState.LoadedState ?: return
        viewModel.uiState.value = currentState.copy(primaryBadge = snapshot?.primaryBadge)
    }
}
