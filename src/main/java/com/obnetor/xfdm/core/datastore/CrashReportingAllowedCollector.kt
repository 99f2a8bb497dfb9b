/*
 * Turns each stored Preferences snapshot into a crash-reporting consent flag and passes it to the
 * downstream collector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CrashReportingAllowedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset consent key yields false.
        downstream.emit(value[UserPreferencesRepository.crashReportingConsentKey] ?: false)
    }
}
