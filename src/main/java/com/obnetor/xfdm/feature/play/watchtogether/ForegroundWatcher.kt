/*
 * Relays app foreground changes to the current session. autoResume stores the last value seen, so
 * repeated values are skipped, and it is updated even when no session exists.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.update

private class ForegroundWatcher(
    private val appForeground: Flow<Boolean>,
    private val model: WatchTogetherViewModel,
) {
    suspend fun run() {
        appForeground.collect { inForeground ->
            if (inForeground == model.autoResume) return@collect
            model.autoResume = inForeground
            val session = model.session ?: return@collect
            if (inForeground) {
                // Returning to foreground resets a running start time and raises epochMs by one.
                if (model.startedAtMs != null) model.startedAtMs = model.monotonicClock()
                session.onForeground()
                model.mutableUiState.update { it.copy(epochMs = it.epochMs + 1L) }
            } else {
                session.onBackground()
            }
        }
    }
}
