/*
 * Collects audience values, passing each one to the coordinator's onAudienceChanged in order.
 */
package com.obnetor.xfdm.ad

import dravovex.AdAudience
import kotlinx.coroutines.flow.FlowCollector

internal class ResultForwarder(
    private val coordinator: AdCoordinator,
) : FlowCollector<AdAudience> {
    override suspend fun emit(value: AdAudience) {
        coordinator.onAudienceChanged(value)
    }
}
