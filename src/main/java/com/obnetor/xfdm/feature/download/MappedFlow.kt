/*
 * Flow adapter that turns each downloads snapshot into the sorted, duplicate-free list of its
 * items' anime IDs, e.g. 7, 3, 7 becomes [3, 7].
 */
package com.obnetor.xfdm.feature.download

private class MappedFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<MediaDownloadViewModel.DownloadsWithOfflineAccess>,
) : kotlinx.coroutines.flow.Flow<List<Long>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Long>>) {
        upstream.collect { value -> collector.emit(value.items.map { item -> item.plan.animeId }.distinct().sorted()) }
    }
}
