/*
 * Cold Boolean stream over preferences: each collect subscribes to upstream again and routes
 * snapshots through PrivacyPolicyConsentedCollector for conversion.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrivacyPolicyConsentedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PrivacyPolicyConsentedCollector(collector))
    }
}
