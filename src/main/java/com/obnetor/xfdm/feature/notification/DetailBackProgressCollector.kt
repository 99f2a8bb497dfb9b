package com.obnetor.xfdm.feature.notification

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

// Forwards predictive back gesture progress into the detail screen's state.
class DetailBackProgressCollector(
    private val progressState: MutableFloatState
) : FlowCollector<BackEventCompat> {
    /**
     * Runs once per back event, in gesture order; progress is the library's 0-to-1 gesture
     * fraction.
     */
    override suspend fun emit(value: BackEventCompat) {
        updatePredictiveBackProgress(progressState, value.progress)
    }
}
