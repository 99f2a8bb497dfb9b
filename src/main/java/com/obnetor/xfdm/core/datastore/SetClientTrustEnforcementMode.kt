/*
 * Writes the client trust enforcement mode's stored value into the mutable preferences under its
 * key.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setClientTrustEnforcementMode(
    preferences: MutablePreferences,
    mode: XfdmClientTrustEnforcementMode,
) {
    preferences[UserPreferencesRepository.companionKey().clientTrustEnforcementModeKey()] = mode.storedValue
}
