/*
 * Adapts a typed HomePopupAnnouncementSuppression collector so it can receive values from an
 * untyped flow.
 */
package com.obnetor.xfdm

import com.obnetor.xfdm.core.datastore.HomePopupAnnouncementSuppression
import kotlinx.coroutines.flow.FlowCollector

class MainActivityMap45Collector(
    private val collector: FlowCollector<HomePopupAnnouncementSuppression>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value of another type, or null, makes this cast throw, and the exception propagates
        // out of the source's collect.
        collector.emit(value as HomePopupAnnouncementSuppression)
    }
}
