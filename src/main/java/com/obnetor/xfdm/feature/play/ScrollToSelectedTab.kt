/*
 * Animates the tab pager to the selected tab's index among the visible tabs, including when a
 * running scroll is heading for another page.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToSelectedTab(
    selectedTab: PlayTab,
    tabPagerState: PagerState,
    visibleTabs: List<PlayTab>
) {
    val selectedPageIndex = visibleTabs.indexOf(selectedTab)
    if (tabPagerState.currentPage != selectedPageIndex || tabPagerState.targetPage != selectedPageIndex) {
        tabPagerState.animateScrollToPage(selectedPageIndex)
    }
}
