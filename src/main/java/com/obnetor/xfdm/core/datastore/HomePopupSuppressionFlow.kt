/*
 * Exposes preferences as a cold stream of suppression values: each collect call subscribes to
 * upstream again and converts snapshots through HomePopupSuppressionCollector, caching nothing
 * between collections.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HomePopupSuppressionFlow(
    private val upstream: Flow<Preferences>
) : Flow<HomePopupAnnouncementSuppression> {
    override suspend fun collect(collector: FlowCollector<HomePopupAnnouncementSuppression>) {
        upstream.collect(HomePopupSuppressionCollector(collector))
    }
}
