/*
 * Stores the offline downloads Wi-Fi-only flag as given in the mutable preferences under its key.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOfflineDownloadsWifiOnly(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[UserPreferencesRepository.companionKey().offlineDownloadsWifiOnlyKey()] = enabled
}
