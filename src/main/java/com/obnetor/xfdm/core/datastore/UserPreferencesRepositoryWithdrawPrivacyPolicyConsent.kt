/*
 * Resets privacy consent inside a preferences edit by storing accepted version 0 and switching off
 * the consent-required feature and service flags.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class UserPreferencesRepositoryWithdrawPrivacyPolicyConsent {
    internal suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.privacyPolicyAcceptedVersionKey] = 0
        preferences[UserPreferencesRepository.consentRequiredFeatureEnabledKey] = false
        preferences[UserPreferencesRepository.consentRequiredServiceEnabledKey] = false
    }
}
