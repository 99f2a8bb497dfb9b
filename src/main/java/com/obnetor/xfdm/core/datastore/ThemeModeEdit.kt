/*
 * Stores the chosen theme mode in an edit as its storedValue.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyThemeMode(mode: XfdmThemeMode) {
    this[UserPreferencesRepository.themeModeKey] = mode.storedValue
}
