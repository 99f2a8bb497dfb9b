/*
 * Converts each anime access value from a detail flow into download metadata for a fixed id, then
 * passes it downstream.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.domain.repository.AnimeAccess
import kotlinx.coroutines.flow.FlowCollector

class MetadataMapCollector(
    private val collector: FlowCollector<Any?>,
    private val model: MediaDownloadViewModel,
    private val id: Long
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any other value type throws ClassCastException.
        val access = value as AnimeAccess
        val metadata = model.toAnimeDownloadMetadataFor(access, id)
        collector.emit(metadata)
    }
}
