/*
 * Writes the media cache level's stored value into the mutable preferences under its key.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMediaCacheLevel(
    preferences: MutablePreferences,
    level: XfdmMediaCacheLevel,
) {
    preferences[UserPreferencesRepository.companionKey().mediaCacheLevelKey()] = level.storedValue
}
