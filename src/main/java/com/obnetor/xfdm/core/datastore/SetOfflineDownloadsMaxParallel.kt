/*
 * Stores the parallel offline download count clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOfflineDownloadsMaxParallel(
    preferences: MutablePreferences,
    count: Int,
) {
    preferences[UserPreferencesRepository.companionKey().offlineDownloadsMaxParallelKey()] =
        count.coerceIn(1, 5)
}
