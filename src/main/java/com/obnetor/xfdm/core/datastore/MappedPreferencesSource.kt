/*
 * A generic Flow adapter: each collect call re-collects the Preferences source, wrapping the
 * caller's collector in a new MappedPreferencesCollector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedPreferencesSource<out T>(
    private val source: Flow<Preferences>,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect(MappedPreferencesCollector(collector))
    }
}
