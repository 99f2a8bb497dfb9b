/*
 * Drives the settings back gesture by copying each back event's progress into
 * settingsBackProgress. When the event flow completes, it closes the innermost open settings page,
 * or the whole settings screen if none is open.
 */
package com.obnetor.appupdate

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow

internal suspend fun collectBackGesture(
    backEvents: Flow<BackEventCompat>,
    closeSettings: () -> Unit,
    settingsBackProgress: MutableFloatState,
    showWechatBinding: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showOperationSettings: MutableState<Boolean>,
) {
    try {
        // Suspends until the flow completes; if collection throws or is cancelled, no page is
        // closed.
        backEvents.collect(ProgressCollector(settingsBackProgress))
        // Close the innermost open settings page first, otherwise the whole settings screen.
        if (showWechatBinding.value) {
            showWechatBinding.value = false
        } else if (showAbout.value) {
            showAbout.value = false
        } else if (showOperationSettings.value) {
            showOperationSettings.value = false
        } else {
            closeSettings()
        }
    } finally {
        // Runs on completion, failure or cancellation alike, so progress never stays partway.
        settingsBackProgress.floatValue = 0f
    }
}
