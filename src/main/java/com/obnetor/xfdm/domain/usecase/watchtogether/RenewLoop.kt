/*
 * Renews the held control lease in a loop, sending the current control epoch each round, until the
 * session stops, closes or holds no epoch.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.RoomAction
import app.valralia.RoomOutcome
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

internal suspend fun ValraLiaSession.renewLoop(immediate: Boolean) {
    // With immediate set, the first renewal is sent without any wait.
    var waitMillis = if (immediate) 0L else timing.renewIntervalMs()

    while (true) {
        delay(waitMillis)
        val epoch = mutex.withLock {
            if (isStopped || isClosed) return
            stateFlow.value.heldControlEpoch
        } ?: return

        val renewal = submit(
            RoomAction.RenewLeaseAction(roomId = roomId, expectedControlEpoch = epoch),
        )
        // A server-given retry delay is honoured, but never shorter than the normal renew interval.
        val failureRetry = (renewal as? RoomOutcome.FailureOutcome)?.retryAfterSeconds
        // Example: with a 10 s interval, retryAfterSeconds 30 waits 30 000 ms, and 5 waits the 10
        // 000 ms interval.
        waitMillis = failureRetry?.let { max(it * 1_000L, timing.renewIntervalMs()) }
            ?: timing.renewIntervalMs()
    }
}
