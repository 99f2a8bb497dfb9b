/*
 * Stores the online media cache Wi-Fi-only flag as given in the mutable preferences under its key.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOnlineMediaCacheWifiOnly(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[UserPreferencesRepository.companionKey().onlineMediaCacheWifiOnlyKey()] = enabled
}
