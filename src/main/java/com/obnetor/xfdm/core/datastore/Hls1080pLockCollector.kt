/*
 * Reads the HLS 1080p lock flag from each Preferences snapshot of an untyped upstream and forwards
 * it downstream.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class Hls1080pLockCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val preferences = value as Preferences
        // A missing key means false.
        collector.emit(preferences[UserPreferencesRepository.playerLockHls1080pKey] ?: false)
    }
}
