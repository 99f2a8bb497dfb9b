/*
 * Sleeps for waitMs, then refetches the session context under the session mutex.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun ValraLiaSession.refetchAfter(waitMs: Long) {
    delay(waitMs)

    mutex.withLock {
        refetchContext()
    }
}
