package com.obnetor.appupdate

import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Observes update check results; shows a toast when the app is already up to date. */
internal suspend fun MainActivity.observeUpdateStatus(optionalInterruptionConsumed: MutableState<Boolean>) {
    // Suspends here for as long as the results flow keeps emitting.
    appUpdateViewModel.newUpdateEvents.collect { result ->
        when (result) {
            is UpdateCheckResult.AlreadyUpToDate ->
                Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            // Clearing the consumed flag lets the optional interruption be presented again after a
            // manual check.
            is UpdateCheckResult.ManualCheckUpdateAvailable ->
                optionalInterruptionConsumed.value = false
        }
    }
}
