/*
 * Forwards each emitted list downstream with networkBytesPerSecond set to null on every state; all
 * other fields are copied unchanged.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class StorageStateCollector(
    private val downstream: FlowCollector<List<MediaDownloadRuntimeState>>
) : FlowCollector<List<MediaDownloadRuntimeState>> {
    override suspend fun emit(value: List<MediaDownloadRuntimeState>) {
        downstream.emit(value.map { it.copy(networkBytesPerSecond = null) })
    }
}
