/*
 * Stores personalized ads consent as true only if isPrivacyPolicyConsented() on the same
 * preferences also returns true.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPersonalizedAdsConsent(
    preferences: MutablePreferences,
    consented: Boolean,
) {
    preferences[UserPreferencesRepository.companionKey().personalizedAdsConsentKey()] =
        consented && preferences.isPrivacyPolicyConsented()
}
