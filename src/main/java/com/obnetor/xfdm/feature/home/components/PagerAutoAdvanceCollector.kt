package com.obnetor.xfdm.feature.home.components

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.flow.FlowCollector

class PagerAutoAdvanceCollector(private val pagerState: PagerState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero or negative values, active scrolls, and pages already resting exactly on a page are
        // all ignored.
        if (value <= 0) return
        if (pagerState.isScrollInProgress) return
        if (pagerState.currentPageOffsetFraction == 0f) return
        // Settle a partially scrolled pager back onto its current page.
        pagerState.scrollToPage(pagerState.currentPage)
    }
}
