/*
 * Streams a Boolean preference, emitting once for every preferences snapshot.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap15(
  private val `$this_map`: Flow<Preferences>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // A missing key emits true, unlike the online media cache flag, which defaults to false.
    `$this_map`.collect { value ->
      collector.emit(value[UserPreferencesRepository.offlineDownloadsWifiOnlyKey] ?: true)
    }
  }
}
