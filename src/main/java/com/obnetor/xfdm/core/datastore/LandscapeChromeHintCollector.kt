/*
 * Forwards the landscape chrome hint seen flag, read from each Preferences snapshot an untyped
 * upstream emits.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LandscapeChromeHintCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val preferences = value as Preferences
        // An absent key counts as false.
        collector.emit(preferences[UserPreferencesRepository.playerLandscapeChromeHintSeenKey] ?: false)
    }

}
