/*
 * Wraps a source flow so that, when collected, every value it emits is converted to download
 * metadata for one id.
 */
package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MetadataMapFlow(
    private val source: Flow<Any?>,
    private val model: MediaDownloadViewModel,
    private val id: Long
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(MetadataMapCollector(collector, model, id))
    }
}
