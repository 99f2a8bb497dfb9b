/*
 * Lets a lazy list draw each format tab by index, marking the tab that matches the current
 * selection.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obnetor.xfdm.domain.model.discover.DiscoverFormat

/**
 * 渲染格式 Chip 列表中指定索引的一项。
 */
class FormatChipRenderer(
    private val formats: List<DiscoverFormat>,
    private val selectedFormat: DiscoverFormat,
    private val onFormatSelected: (DiscoverFormat) -> Unit,
) {
    @Composable
    fun renderFormat(scope: LazyItemScope, index: Int) {
        // The index must lie within formats, or the lookup throws.
        val format = formats[index]
        // Selection uses ==, so if selectedFormat is not in formats, no tab shows as selected.
        DiscoverFormatTab(
            label = format.label,
            selected = format == selectedFormat,
            onClick = { onFormatSelected(format) },
        )
    }
}
