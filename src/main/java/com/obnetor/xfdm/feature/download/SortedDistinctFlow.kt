/*
 * Flow that sends upstream snapshots through SortedDistinctCollector, so collectors receive
 * sorted, distinct lists of anime IDs.
 */
package com.obnetor.xfdm.feature.download

private class SortedDistinctZeroFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<MediaDownloadViewModel.DownloadsWithOfflineAccess>,
) : kotlinx.coroutines.flow.Flow<List<Long>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Long>>) {
        upstream.collect(SortedDistinctCollector(collector))
    }
}
