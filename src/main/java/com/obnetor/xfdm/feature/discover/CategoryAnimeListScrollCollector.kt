/*
 * Calls onLoadMore only when the state says more items exist and the pair's first value is within
 * three of its second value.
 */
package com.obnetor.xfdm.feature.discover

import kotlinx.coroutines.flow.FlowCollector

// Collector for anime list scroll prefetching
private class CategoryAnimeListScrollCollector(
    private val state: CategoryUiState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisible, lastVisible) = value
        val totalItems = lastVisible
        if (state.hasMore && totalItems > 0) {
            val visibleLast = firstVisible
            // For the pair (7, 10), 7 >= 10 - 3 holds, so onLoadMore runs. A second value of zero
            // or below skips the check.
            val shouldLoadMore = visibleLast >= totalItems - 3
            if (shouldLoadMore) {
                onLoadMore()
            }
        }
    }
}
