/*
 * Each collect call subscribes to the source anew and wraps the given collector in a
 * PermitMapCollector, so values are mapped as they arrive.
 */
package com.obnetor.xfdm.data.repository.adfree

import adfree.AccountIdentity
import dravovex.AdSessionState
import kotlinx.coroutines.flow.Flow

class PermitMapFlow(
    private val source: Flow<AdSessionState>,
    private val impl: AdFreePermitRepositoryImpl
) : Flow<AccountIdentity> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<AccountIdentity>) {
        source.collect(PermitMapCollector(collector, impl))
    }
}
