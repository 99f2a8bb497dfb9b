/*
 * Views an untyped flow as a Flow<Boolean>. Every collect re-collects the source through
 * MainActivityMap4Collector, which casts each value as it arrives.
 */
package com.obnetor.xfdm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainActivityMap4Flow(
    private val source: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            MainActivityMap4Collector(collector),
        )
    }
}
