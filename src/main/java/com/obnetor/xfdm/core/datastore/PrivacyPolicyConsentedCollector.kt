/*
 * Maps each preferences snapshot to a consent Boolean through isPrivacyPolicyConsented and
 * forwards it, one emission per snapshot.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PrivacyPolicyConsentedCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(isPrivacyPolicyConsented(value))
    }
}
