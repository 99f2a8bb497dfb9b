/*
 * A cold flow that does nothing until collected. It then collects the upstream through a
 * StorageStateCollector, so every list the caller receives has its network speed cleared.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StorageStateFlow(
    private val upstream: Flow<List<MediaDownloadRuntimeState>>
) : Flow<List<MediaDownloadRuntimeState>> {
    override suspend fun collect(collector: FlowCollector<List<MediaDownloadRuntimeState>>) {
        upstream.collect(StorageStateCollector(collector))
    }
}
