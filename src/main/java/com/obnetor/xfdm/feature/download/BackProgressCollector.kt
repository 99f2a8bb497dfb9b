/*
 * Passes each predictive back event's progress, with the shared Compose float state, to
 * resetPredictiveBackProgress, so every collected event updates the same state; emit only
 * delegates to collectProgress.
 */
package com.obnetor.xfdm.feature.download

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState

private class BackProgressCollector(
    private val state: MutableFloatState,
) : kotlinx.coroutines.flow.FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        return collectProgress(value)
    }

    private suspend fun collectProgress(backEvent: BackEventCompat) {
        resetPredictiveBackProgress(state = state, progress = backEvent.progress)
    }
}
