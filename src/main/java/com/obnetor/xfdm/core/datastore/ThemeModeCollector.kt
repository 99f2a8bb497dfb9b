/*
 * Converts the theme-mode value stored in each Preferences snapshot into an XfdmThemeMode and
 * emits it downstream.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(
    private val downstream: FlowCollector<XfdmThemeMode>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key passes null to fromStorageValue.
        downstream.emit(XfdmThemeMode.fromStorageValue(value[UserPreferencesRepository.themeModeKey]))
    }
}
