/*
 * Exposes a preferences flow as a string flow, leaving the conversion to a wrapping collector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap11(
  private val `$this_map`: Flow<Preferences>,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each collect call starts a fresh upstream collection.
    `$this_map`.collect(UserPreferencesRepositoryMap11Collector(collector))
  }
}
