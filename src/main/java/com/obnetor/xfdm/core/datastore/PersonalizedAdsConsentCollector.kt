package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PersonalizedAdsConsentCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Ads consent only counts once the privacy policy is accepted; an unset value means granted.
        val hasAdsConsent = if (value.isPrivacyPolicyConsented()) {
            value[UserPreferencesRepository.personalizedAdsConsentKey] ?: true
        } else {
            // Without policy consent, a stored true is ignored, so withdrawing the policy also
            // withdraws ads consent.
            false
        }

        downstream.emit(hasAdsConsent)
    }
}
