package com.obnetor.xfdm.core.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each value of [source] through a collector that has access to the repository.
class RepositoryMappedFlow(private val source: Flow<Any?>, private val repository: UserPreferencesRepository) : Flow<Any?> {
    /**
     * Every collect subscribes to source again, with a fresh collector wrapping this downstream.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(RepositoryMappedCollector(collector, repository))
    }
}
