/*
 * Keeps one in-memory snapshot of route diagnostics and publishes it through a StateFlow.
 * recordMount prepends each mount to a short list with the newest first. recordSelection raises
 * running counters and replaces the last selection. Both methods stamp their record with the
 * injected wall clock and then change state through update, whose compare-and-set retry stops
 * concurrent callers from losing increments.
 */
package com.obnetor.xfdm.core.media.route

import com.obnetor.xfdm.domain.model.play.PlaybackRouteSelectionOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 回放路由诊断聚合：记录最近挂载与选路统计。
 */
class PlaybackRouteDiagnosticsCollector(
    private val wallClockMillis: () -> Long = System::currentTimeMillis,
) {
    private val state = MutableStateFlow(PlaybackRouteDiagnosticsSnapshot())
    /**
     * Read-only view of the same state. Collectors get the current snapshot first, then later
     * ones, and rapid changes may be conflated.
     */
    val snapshots: StateFlow<PlaybackRouteDiagnosticsSnapshot> = state.asStateFlow()

    fun recordMount(playerCode: String?, mediaType: String?, offline: Boolean, hasCacheContext: Boolean) {
        val mount = PlaybackRouteMountDiagnostic(
            atWallClockMillis = wallClockMillis(),
            playerCode = playerCode,
            mediaType = mediaType,
            offline = offline,
            hasCacheContext = hasCacheContext,
        )
        // The newest mount goes first and the list is cut to MAX_RECENT_MOUNTS, so a seventh mount
        // drops the oldest entry.
        state.update { current ->
            current.copy(recentMounts = (listOf(mount) + current.recentMounts).take(MAX_RECENT_MOUNTS))
        }
    }

    fun recordSelection(
        candidateCount: Int,
        raced: Boolean,
        outcome: PlaybackRouteSelectionOutcome,
        winnerServerOrder: Int,
        winnerSourceCode: String,
        winnerCacheContextValid: Boolean,
        candidates: List<PlaybackRouteCandidateDiagnostic>,
    ) {
        val selection = PlaybackRouteSelectionDiagnostic(
            recordedAtWallClockMillis = wallClockMillis(),
            candidateCount = candidateCount,
            raced = raced,
            outcome = outcome,
            winnerServerOrder = winnerServerOrder,
            winnerSourceCode = winnerSourceCode,
            winnerCacheContextValid = winnerCacheContextValid,
            candidates = candidates,
        )
        // The counters only grow. For example, three calls with two raced and one ServerOrder
        // outcome give selectionCount 3, racedCount 2 and serverOrderDegradeCount 1. lastSelection
        // always holds the most recent call.
        state.update { current ->
            current.copy(
                selectionCount = current.selectionCount + 1,
                racedCount = current.racedCount + if (raced) 1 else 0,
                serverOrderDegradeCount = current.serverOrderDegradeCount +
                    if (outcome == PlaybackRouteSelectionOutcome.ServerOrder) 1 else 0,
                lastSelection = selection,
            )
        }
    }

    companion object {
        private const val MAX_RECENT_MOUNTS = 6
    }
}
