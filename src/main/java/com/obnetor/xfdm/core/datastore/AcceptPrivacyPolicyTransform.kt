package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets all four keys unconditionally, so applying it twice leaves the same state; the accepted
 * policy version becomes 2.
 */
internal fun acceptPrivacyPolicyTransform(): suspend (MutablePreferences) -> Unit =
    { preferences: MutablePreferences ->
        preferences[UserPreferencesRepository.companion.privacyPolicyAcceptedVersionKey] = 2
        preferences[UserPreferencesRepository.companion.crashReportingConsentKey] = true
        preferences[UserPreferencesRepository.companion.personalizedAdsConsentKey] = true
        preferences[UserPreferencesRepository.companion.personalizedAdsDefaultMigratedKey] = true
    }
