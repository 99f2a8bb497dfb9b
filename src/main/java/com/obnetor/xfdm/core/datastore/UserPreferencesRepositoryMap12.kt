/*
 * Turns each preferences snapshot into a trust enforcement mode, emitting one value per snapshot,
 * repeats included.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap12(
  private val `$this_map`: Flow<Preferences>,
) : Flow<XfdmClientTrustEnforcementMode> {
  override suspend fun collect(collector: FlowCollector<XfdmClientTrustEnforcementMode>) {
    // An absent key yields null, which is passed to fromValue as it is.
    `$this_map`.collect { value ->
      collector.emit(
      XfdmClientTrustEnforcementMode.fromValue(value[UserPreferencesRepository.clientTrustEnforcementModeKey]))
    }
  }
}
