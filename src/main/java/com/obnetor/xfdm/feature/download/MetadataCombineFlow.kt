package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Each emission is a List in the same order as flows; an empty array emits nothing.
 */
class MetadataCombineFlow(private val flows: Array<Flow<Any?>>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Emits the latest values of all flows once every flow has produced one.
        collector.emitAll(combine(*flows) { values -> values.toList() })
    }
}
