/*
 * Renders one sort chip per index. It uses the compact label in sage mode and marks the chip
 * selected when it equals the current sort.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obnetor.xfdm.domain.model.discover.DiscoverSort

private class SortChipItem(
    private val sorts: List<DiscoverSort>,
    private val uiState: CategoryUiState,
    private val onSelectSort: (DiscoverSort) -> Unit,
) {
    @Composable
    fun renderSortChip(item: LazyItemScope, index: Int) {
        val value = sorts[index]
        val label = if (uiState.isSageMode) value.sortLabelCompact() else value.sortLabel()
        // The click passes the chip's own sort value back to onSelectSort.
        CategoryChip(label = label, selected = value == uiState.sort, onClick = { onSelectSort(value) })
    }
}
