/*
 * Writes each emitted Boolean into the chromeArmed field of the UI state with an atomic update.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.update

class FirstFlagCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = updateFirstFlag(value)

    suspend fun updateFirstFlag(flag: Boolean) { model._uiState.update { it.copy(chromeArmed = flag) } }
}
