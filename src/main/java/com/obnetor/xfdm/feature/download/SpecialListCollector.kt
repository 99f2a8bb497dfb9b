/*
 * Wraps each emitted list in a successful Result before passing it downstream.
 */
package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.FlowCollector

class SpecialListCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(Result.success(value as List<*>))
    }
}
