/*
 * Converts each AdSessionState into an AccountIdentity through the repository's toAccountState and
 * forwards it downstream, one emission out for each one in.
 */
package com.obnetor.xfdm.data.repository.adfree

import adfree.AccountIdentity
import dravovex.AdSessionState

class PermitMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<AccountIdentity>,
    private val impl: AdFreePermitRepositoryImpl
) : kotlinx.coroutines.flow.FlowCollector<AdSessionState> {
    override suspend fun emit(value: AdSessionState) {
        downstream.emit(impl.toAccountState(value))
    }
}
