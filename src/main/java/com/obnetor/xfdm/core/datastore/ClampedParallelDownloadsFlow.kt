/*
 * Turns each preferences snapshot into the parallel offline download limit, defaulting to 3 when
 * unset and emitting once per upstream snapshot.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ClampedParallelDownloadsFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { preferences ->
            val value = preferences[UserPreferencesRepository.offlineDownloadsMaxParallelKey] ?: 3
            // Clamped to 1..5, so a stored 0 emits 1 and 9 emits 5.
            collector.emit(value.coerceIn(1, 5))
        }
    }
}
