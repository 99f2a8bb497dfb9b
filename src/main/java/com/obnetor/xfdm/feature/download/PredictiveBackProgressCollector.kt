/*
 * Collects predictive back events and hands each event's progress, with the float state, to
 * updateFloatState, skipping events while the screen is in edit mode.
 */
package com.obnetor.xfdm.feature.download

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

internal class PredictiveBackProgressCollector(
	private val state: MediaDownloadScreenState,
	private val progress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
	override suspend fun emit(value: BackEventCompat) {
		if (!state.isEditMode()) {
			updateFloatState(progress, value.progress)
		}
	}
}
