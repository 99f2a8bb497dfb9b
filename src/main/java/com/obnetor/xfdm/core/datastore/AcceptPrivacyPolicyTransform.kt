package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets all four keys unconditionally, so applying it twice leaves the same state; the seek key
 * becomes 2.
 */
internal fun acceptPrivacyPolicyTransform(): suspend (MutablePreferences) -> Unit =
    { preferences: MutablePreferences ->
        preferences[UserPreferencesRepository.companion.PLAYER_DOUBLE_TAP_SIDE_SEEK_KEY] = 2
        preferences[UserPreferencesRepository.companion.APP_UPDATE_CHANNEL_KEY] = true
        preferences[UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_MAX_PARALLEL_KEY] = true
        preferences[UserPreferencesRepository.companion.OFFLINE_DOWNLOADS_WIFI_ONLY_KEY] = true
    }
