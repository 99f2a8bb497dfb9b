/*
 * A cold Boolean flow of personalized-ads consent: each collect call subscribes to the source
 * through a new PersonalizedAdsConsentCollector, which applies the privacy-policy gate.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PersonalizedAdsConsentSource(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PersonalizedAdsConsentCollector(collector))
    }
}
