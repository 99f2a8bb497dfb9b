package com.obnetor.xfdm.feature.notification

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

// Forwards predictive back gesture progress into the list screen's state.
class NotificationBackProgressCollector(
    private val progressState: MutableFloatState
) : FlowCollector<BackEventCompat> {
    /**
     * Runs once per back event; each event's 0-to-1 progress goes to the list screen's state.
     */
    override suspend fun emit(value: BackEventCompat) {
        resetBackProgress(progressState, value.progress)
    }
}
