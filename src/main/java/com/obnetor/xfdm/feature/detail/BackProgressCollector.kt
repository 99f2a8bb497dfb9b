/*
 * Feeds the progress of each predictive back gesture event into a shared float state while the
 * back flow is collected.
 */
package com.obnetor.xfdm.feature.detail

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

class BackProgressCollector(
    private val state: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        state.setBackProgress(value.progress)
    }
}
