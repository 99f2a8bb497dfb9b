/*
 * Wraps a downstream collector so each preferences snapshot arrives as the set of locally reported
 * danmaku ids, converted from stored strings.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

private class DanmakuLocalReportedIdsCollector(
    private val collector: FlowCollector<Set<Long>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored ids that do not parse as numbers are skipped
        val ids = (value[UserPreferencesRepository.danmakuLocalReportedIdsKey] ?: emptySet())
            .mapNotNull(String::toLongOrNull)
            .toSet()
        // A missing key still emits an empty set instead of skipping the snapshot.
        collector.emit(ids)
    }
}
