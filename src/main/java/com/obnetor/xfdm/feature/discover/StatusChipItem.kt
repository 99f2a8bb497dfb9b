/*
 * Renders one status chip per index, labelled by the status and selected when it equals the
 * state's current status.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus

private class StatusChipItem(
    private val statuses: List<DiscoverStatus>,
    private val uiState: CategoryUiState,
    private val onSelectStatus: (DiscoverStatus) -> Unit,
) {
    @Composable
    fun renderStatusChip(item: LazyItemScope, index: Int) {
        // The index must lie within statuses, else the lookup throws.
        val value = statuses[index]
        CategoryChip(
            label = value.label,
            selected = value == uiState.status,
            onClick = { onSelectStatus(value) },
        )
    }
}
