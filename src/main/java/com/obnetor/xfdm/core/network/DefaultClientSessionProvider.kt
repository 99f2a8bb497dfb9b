package com.obnetor.xfdm.core.network

import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultClientSessionProvider @Inject constructor(
    private val repository: SyncToggleRepository,
) : StatusSource {
    /**
     * Only forwards the flag to the repository's establishSession and returns whatever that reports.
     */
    override suspend fun fetchStatus(forceRefresh: Boolean): ClientTrustState = repository.establishSession(forceRefresh)
}
