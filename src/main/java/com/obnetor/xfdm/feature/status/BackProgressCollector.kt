/*
 * Forwards predictive back-gesture progress into a Compose float state, but only in the non-modal
 * layout while no incident is selected.
 */
package com.obnetor.xfdm.feature.status

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.status.Incident
import kotlinx.coroutines.flow.FlowCollector

class BackProgressCollector(
    private val isModal: Boolean,
    private val selectedItem: MutableState<Incident?>,
    private val progress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // In other cases progress is left untouched, so it keeps its last value.
        if (!isModal && selectedItem.value == null) {
            progress.floatValue = value.progress
        }
    }
}
