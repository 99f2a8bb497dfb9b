/*
 * Streams a Boolean preference, emitting once for every preferences snapshot.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap14(
  private val `$this_map`: Flow<Preferences>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // A missing key emits false, so the flag reads as off until a value is written.
    `$this_map`.collect { value ->
      collector.emit(value[UserPreferencesRepository.onlineMediaCacheWifiOnlyKey] ?: false)
    }
  }
}
