/*
 * Collects back events by copying each event's progress, which runs from 0 to 1, into the shared
 * float state.
 */
package com.obnetor.appupdate

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(private val progress: MutableFloatState) : FlowCollector<BackEventCompat> {
    override suspend fun emit(compat: BackEventCompat) {
        updateProgress(compat)
    }

    suspend fun updateProgress(compat: BackEventCompat) {
        progress.floatValue = compat.progress
    }

}
