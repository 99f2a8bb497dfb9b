package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap13(
  private val `$this_map`: Flow<Preferences>,
) : Flow<XfdmMediaCacheLevel> {
  override suspend fun collect(collector: FlowCollector<XfdmMediaCacheLevel>) {
    // An unset key passes null to fromStoredValue; every snapshot emits a level, even an unchanged one.
    `$this_map`.collect { value ->
      collector.emit(
      XfdmMediaCacheLevel.fromStoredValue(value[UserPreferencesRepository.mediaCacheLevelKey]))
    }
  }
}
