/*
 * Draws one type chip per list index, marked selected when it equals the state's selected type,
 * with a remembered action that reports the filter on click.
 */
package com.obnetor.xfdm.feature.ranking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TypeFilterItemContent(
    private val items: List<RankingTypeFilter>,
    private val uiState: RankingUiState,
    private val onSelect: (RankingTypeFilter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val filter = items[index]
        // Data-class equality needs both label and typeId to match, so ("All", null) only equals
        // ("All", null).
        val selected = filter == uiState.selectedType

        RankingTypeChip(
            filter = filter,
            selected = selected,
            onClick = remember(onSelect, filter) { TypeSelectAction(onSelect, filter) },
        )
    }
}
