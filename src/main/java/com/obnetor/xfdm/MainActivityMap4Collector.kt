/*
 * Passes each untyped value on to a Boolean collector after casting it, so non-Boolean or null
 * values throw.
 */
package com.obnetor.xfdm

import kotlinx.coroutines.flow.FlowCollector

class MainActivityMap4Collector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value as Boolean)
    }
}
