/*
 * Reports the pager's current page back as the selected tab, and calls onSelectTab only when it
 * differs from the state's tab.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.pager.PagerState

suspend fun syncSelectedTab(
    visibleTabs: List<PlayTab>,
    tabPagerState: PagerState,
    state: PlayUiState,
    onSelectTab: (PlayTab)->Unit
) {
    val pagerTab = visibleTabs[tabPagerState.currentPage]
    if (pagerTab != state.tab) {
        onSelectTab(pagerTab)
    }
}
