/*
 * Collects back gesture events and copies each event's progress into a float state, unless the
 * collector was built to ignore progress.
 */
package com.obnetor.xfdm.feature.search

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

private class BackProgressCollector(
    private val ignoreProgress: Boolean,
    private val progressState: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    private fun BackEventCompat.handleBackEvent() {
        // When ignoreProgress is true, events are still collected but the state keeps its earlier
        // value.
        if (!ignoreProgress) {
            progressState.floatValue = progress
        }
    }

    override suspend fun emit(backEvent: BackEventCompat) {
        backEvent.handleBackEvent()
    }
}
