package com.obnetor.xfdm.feature.home.components

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.flow.FlowCollector

class PagerAutoAdvanceCollector(private val pagerState: PagerState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero or negative values and active scrolls are
        // all ignored.
        if (value <= 0) return
        if (pagerState.isScrollInProgress) return
        if (pagerState.currentPageOffsetFraction == 0f) {
            // Advance a pager resting exactly on a page to the next page.
            pagerState.scrollToPage(pagerState.currentPage + 1)
            return
        }
        // Settle a partially scrolled pager back onto its current page.
        pagerState.scrollToPage(pagerState.currentPage)
    }
}
