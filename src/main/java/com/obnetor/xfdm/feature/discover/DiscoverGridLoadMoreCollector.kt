/*
 * Takes (last visible index, total count) pairs from a flow and asks for more items near the end
 * of the list.
 */
package com.obnetor.xfdm.feature.discover

import kotlinx.coroutines.flow.FlowCollector

class DiscoverGridLoadMoreCollector(
    private val enabled: Boolean,
    private val prefetchDistance: Int,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    suspend fun checkNearEnd(pair: Pair<Int, Int>) {
        val (lastVisibleIndex, totalCount) = pair

        // 最后可见项距末尾不足两倍预取距离时触发加载更多
        if (enabled && totalCount > 0 && lastVisibleIndex >= totalCount - prefetchDistance * 2) {
            // With prefetchDistance 5 and 40 items, this fires from index 30 on every qualifying
            // emission.
            onLoadMore()
        }
    }

    override suspend fun emit(value: Pair<Int, Int>) {
        checkNearEnd(value)
    }
}
