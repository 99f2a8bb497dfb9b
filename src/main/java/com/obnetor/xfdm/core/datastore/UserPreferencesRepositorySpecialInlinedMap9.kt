package com.obnetor.xfdm.core.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every collect call collects upstream again; nothing is cached or shared between collectors.
 */
class UserPreferencesRepositorySpecialInlinedMap9<T>(
    private val upstream: Flow<T>
) : Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        // Each upstream value is transformed by the wrapping collector before reaching the downstream one.
        upstream.collect(collector = UserPreferencesRepositorySpecialInlinedMap92(collector))
    }
}
