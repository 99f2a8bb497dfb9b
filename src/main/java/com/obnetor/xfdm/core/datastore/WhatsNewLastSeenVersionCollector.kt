/*
 * Forwards the last seen what's-new version from each preferences snapshot, emitting an empty
 * string when the key is absent.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WhatsNewLastSeenVersionCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferencesRepository.lastSeenWhatsNewVersionKey].orEmpty())
    }
}
