/*
 * Maps each preferences snapshot to the danmaku blocklist, leaving the parsing to the repository's
 * readDanmakuBlocklist.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DanmakuBlocklistFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<List<*>> {
    override suspend fun collect(
        collector: FlowCollector<List<*>>
    ) {
        // Nothing is filtered or deduplicated here, so an unchanged blocklist is emitted again for
        // every new snapshot.
        source.collect { preferences -> collector.emit(repository.readDanmakuBlocklist(preferences)) }
    }
}
