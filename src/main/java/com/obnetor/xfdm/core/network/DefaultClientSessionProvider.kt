package com.obnetor.xfdm.core.network

import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultClientSessionProvider @Inject constructor(
    private val repository: SyncToggleRepository,
) : StatusSource {
    /**
     * Only forwards the flag to the repository's setSyncEnabled and returns whatever that reports.
     */
    override suspend fun fetchStatus(enabled: Boolean): Boolean = repository.setSyncEnabled(enabled)
}
