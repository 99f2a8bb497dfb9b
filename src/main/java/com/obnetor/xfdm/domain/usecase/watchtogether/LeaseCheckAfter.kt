/*
 * Waits waitMs, then refetches the session context while holding the session mutex.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun ValraLiaSession.leaseCheckAfter(waitMs: Long) {
    delay(waitMs)

    mutex.withLock {
        refetchContext()
    }
}
