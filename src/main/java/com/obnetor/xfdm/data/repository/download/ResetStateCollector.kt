/*
 * Passes each emitted list downstream after mapping every state through
 * DownloadFailureMapper.resetDownloadState, keeping the list's order and size.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class ResetStateCollector(
    private val downstream: FlowCollector<List<MediaDownloadRuntimeState>>
) : FlowCollector<List<MediaDownloadRuntimeState>> {
    override suspend fun emit(value: List<MediaDownloadRuntimeState>) {
        downstream.emit(value.map(DownloadFailureMapper::resetDownloadState))
    }
}
