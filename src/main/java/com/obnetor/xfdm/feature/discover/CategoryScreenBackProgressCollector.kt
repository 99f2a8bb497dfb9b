/*
 * Copies each back-gesture event's progress into a float state, so readers of that state update on
 * every event.
 */
package com.obnetor.xfdm.feature.discover

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

private class CategoryScreenBackProgressCollector(
    private val backProgress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        backProgress.floatValue = value.progress
    }
}
