/*
 * Maps each preferences snapshot to player settings through the repository's readPlayerSettings.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PlayerSettingsFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<XfdmPlayerSettings> {
    override suspend fun collect(collector: FlowCollector<XfdmPlayerSettings>) {
        // The flow is cold, so each collector starts its own collection of source and gets one
        // emission per upstream snapshot.
        source.collect { preferences -> collector.emit(repository.readPlayerSettings(preferences)) }
    }
}
