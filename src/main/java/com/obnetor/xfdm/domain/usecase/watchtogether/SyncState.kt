/*
 * Lists the outcomes that SyncStateCalculator.evaluate returns when it checks local media against
 * an open session; most of the non-ready cases carry the media epoch they were computed for.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.PlaybackCommand

sealed interface SyncState {
    data object NotApplicable : SyncState

    data class NeedsConfirm(
        val command: PlaybackCommand.ConfirmMedia,
    ) : SyncState

    data class IdentityMismatch(
        val mediaEpoch: Long,
    ) : SyncState

    data class DurationMismatch(
        val localMs: Long,
        val roomMs: Long,
    ) : SyncState

    data class WaitingForHost(
        val mediaEpoch: Long,
    ) : SyncState

    data class Loading(
        val mediaEpoch: Long,
    ) : SyncState

    data class LoadFailed(
        val mediaEpoch: Long,
    ) : SyncState

    data class TimedOut(
        val mediaEpoch: Long,
    ) : SyncState

    /**
     * durationMs holds the room's duration, and seekLimitMs holds the shorter of the local and
     * room durations.
     */
    data class Ready(
        val durationMs: Long,
        val seekLimitMs: Long,
    ) : SyncState
}
