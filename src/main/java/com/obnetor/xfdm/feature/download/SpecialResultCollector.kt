/*
 * Unwraps each Result before passing it downstream; a failed Result rethrows its exception inside
 * emit.
 */
package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.FlowCollector

class SpecialResultCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit((value as Result<*>).getOrThrow())
    }
}
