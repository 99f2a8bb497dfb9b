/*
 * Adapts an untyped upstream of Preferences snapshots into XfdmAppUpdateChannel values for the
 * wrapped collector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppUpdateChannelCollector(
    private val collector: FlowCollector<XfdmAppUpdateChannel>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val preferences = value as Preferences
        // The key may be unset, in which case null goes to fromKey unchanged.
        val key = preferences[UserPreferencesRepository.appUpdateChannelKey]
        collector.emit(XfdmAppUpdateChannel.fromKey(key))
    }

}
