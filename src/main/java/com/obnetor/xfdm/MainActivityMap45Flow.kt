/*
 * Presents an untyped flow as a Flow<HomePopupAnnouncementSuppression>, with the cast done per
 * value. Each collect call subscribes to the source anew and wraps the caller's collector in
 * MainActivityMap45Collector.
 */
package com.obnetor.xfdm

import com.obnetor.xfdm.core.datastore.HomePopupAnnouncementSuppression
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainActivityMap45Flow(
    private val source: Flow<Any?>,
) : Flow<HomePopupAnnouncementSuppression> {
    override suspend fun collect(collector: FlowCollector<HomePopupAnnouncementSuppression>) {
        source.collect(
            MainActivityMap45Collector(collector),
        )
    }
}
