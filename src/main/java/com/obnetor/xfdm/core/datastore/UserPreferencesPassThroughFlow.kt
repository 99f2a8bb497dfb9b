/*
 * Re-exposes a preferences flow as its own Flow type.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UserPreferencesPassThroughFlow(
    private val source: Flow<Preferences>
) : Flow<Preferences> {
    override suspend fun collect(collector: FlowCollector<Preferences>) {
        // Each collect call collects source again, routing values through a PassThroughCollector
        // that wraps the downstream collector.
        source.collect(PassThroughCollector(collector))
    }
}
