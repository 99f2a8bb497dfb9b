/*
 * Collects ad-free leases, passing each one to the coordinator's onLeaseChanged as it arrives.
 */
package com.obnetor.xfdm.ad

import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import kotlinx.coroutines.flow.FlowCollector

internal class LeaseForwarder(
    private val coordinator: AdCoordinator,
) : FlowCollector<AdFreeLease> {
    override suspend fun emit(value: AdFreeLease) {
        coordinator.onLeaseChanged(value)
    }
}
