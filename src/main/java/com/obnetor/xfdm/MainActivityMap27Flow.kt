/*
 * Exposes an untyped source flow as a flow; each collect call re-collects the source, routing
 * every value through MainActivityMap27Collector.
 */
package com.obnetor.xfdm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainActivityMap27Flow(
    private val source: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(
            MainActivityMap27Collector(collector),
        )
    }
}
