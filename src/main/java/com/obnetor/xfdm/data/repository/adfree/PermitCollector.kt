/*
 * Consumes account identities and, under the repository's mutex, compares the incoming account
 * with the stored one. When the account changes, it resets the sync bookkeeping, then stores the
 * new value. The credential refresh runs afterwards, outside the lock.
 */
package com.obnetor.xfdm.data.repository.adfree

import adfree.AccountIdentity
import kotlinx.coroutines.sync.withLock

class PermitCollector(private val impl: AdFreePermitRepositoryImpl) : kotlinx.coroutines.flow.FlowCollector<AccountIdentity> {
    override suspend fun emit(value: AccountIdentity) {
        collectPermit(value)
    }

    private suspend fun collectPermit(permit: AccountIdentity) {
        impl.mutex.withLock {
            val oldId = impl.accountIdOf(impl.accountState.value)
            val newId = impl.accountIdOf(permit)
            // A different account starts a new epoch with cleared sync status.
            if (oldId != newId) {
                impl.signOutEpoch += 1
                impl.lastSuccessAt = null
                impl.lastFailureAt = null
                impl.failureCount = 0
                impl.lastFailureCode = null
            }
            impl.accountState.value = permit
        }
        // Runs after the lock is released, so refreshCredential can take the same non-reentrant
        // mutex without deadlocking.
        impl.refreshCredential(permit)
    }
}
