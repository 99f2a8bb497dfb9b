/*
 * Writes each emitted Boolean into the sourceOptionsVisible field of the UI state with an atomic
 * update.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.update

class ThirdFlagCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = updateThirdFlag(value)

    suspend fun updateThirdFlag(flag: Boolean) { model._uiState.update { it.copy(sourceOptionsVisible = flag) } }
}
