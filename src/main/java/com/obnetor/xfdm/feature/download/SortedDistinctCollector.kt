/*
 * Collector that maps each downloads snapshot to its anime IDs, drops duplicates and sorts them
 * ascending before passing them downstream, e.g. 5, 2, 5 gives [2, 5].
 */
package com.obnetor.xfdm.feature.download

internal class SortedDistinctCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Long>>,
) : kotlinx.coroutines.flow.FlowCollector<MediaDownloadViewModel.DownloadsWithOfflineAccess> {
    override suspend fun emit(value: MediaDownloadViewModel.DownloadsWithOfflineAccess) {
        return downstream.emit(value.items.map { item -> item.plan.animeId }.distinct().sorted())
    }
}
