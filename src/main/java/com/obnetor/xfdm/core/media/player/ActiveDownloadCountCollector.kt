package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import kotlinx.coroutines.flow.FlowCollector

/** Maps each download runtime list to the number of entries currently in the Downloading state. */
class ActiveDownloadCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<MediaDownloadRuntimeState>> {
    /**
     * An empty list emits 0; every upstream list emits one count, even when it is unchanged.
     */
    override suspend fun emit(value: List<MediaDownloadRuntimeState>) {
        downstream.emit(value.count { it.state == MediaDownloadRuntimeState.State.Downloading })
    }
}
