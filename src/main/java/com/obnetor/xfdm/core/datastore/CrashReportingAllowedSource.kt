/*
 * A cold Boolean flow: each collect call collects the source anew through a fresh
 * CrashReportingAllowedCollector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CrashReportingAllowedSource(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(CrashReportingAllowedCollector(collector))
    }
}
