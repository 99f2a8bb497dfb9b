/*
 * Copies the progress of each predictive-back event into a Compose float state, so anything
 * reading that state follows the gesture.
 */
package com.obnetor.xfdm.feature.series

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

class BackProgressCollector(
    private val progress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        progress.floatValue = value.progress
    }
}
