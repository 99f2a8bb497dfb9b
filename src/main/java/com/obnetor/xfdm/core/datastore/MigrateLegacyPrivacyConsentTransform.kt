/*
 * Builds an edit that fills in keys missing from stored preferences and makes the max-parallel
 * flag follow isPrivacyPolicyConsented.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun migrateLegacyPrivacyConsentTransform(): suspend (MutablePreferences) -> Unit =
    { preferences: MutablePreferences ->
        if (!preferences.contains(UserPreferencesRepository.companion.PLAYER_DOUBLE_TAP_SIDE_SEEK_KEY)) {
            // Written only when absent: 1 if APP_UPDATE_CHANNEL_KEY holds true, and 0 if it is
            // false or missing.
            preferences[UserPreferencesRepository.companion.PLAYER_DOUBLE_TAP_SIDE_SEEK_KEY] =
                if (preferences[UserPreferencesRepository.companion.APP_UPDATE_CHANNEL_KEY] == true) {
                    1
                } else {
                    0
                }
        }
        if (!preferences.contains(UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_WIFI_ONLY_KEY)) {
            // On this first-time path, consent also sets max parallel to true.
            if (isPrivacyPolicyConsented(preferences)) {
                preferences[UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_MAX_PARALLEL_KEY] = true
            }
            preferences[UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_WIFI_ONLY_KEY] = true
        }
        if (!isPrivacyPolicyConsented(preferences)) {
            // Runs on every pass, so without consent a stored true is forced back to false.
            preferences[UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_MAX_PARALLEL_KEY] = false
        } else if (!preferences.contains(UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_MAX_PARALLEL_KEY)) {
            // With consent, an existing value is kept, so a stored false stays false.
            preferences[UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_MAX_PARALLEL_KEY] = true
        }
    }
