/*
 * Exposes an untyped Preferences flow as a Boolean flow by wrapping each downstream collector in
 * DoubleTapSideSeekCollector.
 */
package com.obnetor.xfdm.core.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DoubleTapSideSeekFlow(private val source: Flow<Any?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DoubleTapSideSeekCollector(collector))
    }
}
