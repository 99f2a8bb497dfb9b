package com.obnetor.xfdm.feature.home.components

import androidx.compose.foundation.pager.PageSize
import androidx.compose.ui.unit.Density
import theme.LayoutTokens

// Pages take the available space, capped at the maximum page width.
object HomePagerPageSize : PageSize {
    override fun Density.calculateMainAxisPageSize(availableSpace: Int, pageSpacing: Int): Int {
        // e.g. 1080px available with a 600px cap gives 600, and 400px gives 400. Spacing is not
        // subtracted.
        return minOf(availableSpace, LayoutTokens.maxPageWidth().roundToPx())
    }
}
