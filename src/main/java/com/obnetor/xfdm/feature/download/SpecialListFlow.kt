/*
 * Flow wrapper whose collection routes every source value through SpecialListCollector, so
 * consumers receive successful Results.
 */
package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialListFlow(private val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(SpecialListCollector(collector))
    }
}
