/*
 * Writes each emitted Boolean into the chromeVisible field of the UI state with an atomic update.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.update

class SecondFlagCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = updateSecondFlag(value)

    suspend fun updateSecondFlag(flag: Boolean) { model._uiState.update { it.copy(chromeVisible = flag) } }
}
