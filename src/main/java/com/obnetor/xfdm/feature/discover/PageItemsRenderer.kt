/*
 * Lets a lazy list draw each active chip by index through ActiveChip, showing its label.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 渲染 Chip 列表中指定索引的一项。
 */
class PageItemsRenderer(
    private val pages: List<DiscoverActiveChip>,
    private val onChipSelected: (DiscoverActiveChip) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val chip = pages[index]
        // Removing hands the chip to onChipSelected; this class never changes pages itself.
        ActiveChip(
            text = chip.label,
            onRemove = { onChipSelected(chip) },
        )
    }
}
