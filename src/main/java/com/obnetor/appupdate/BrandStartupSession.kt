/*
 * Runs one shared startup wait of two seconds on a monotonic clock and reports through activeFlow
 * whether it is still running.
 */
package com.obnetor.appupdate

import android.os.SystemClock
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide startup wait; the deadline is kept so a later caller never starts a second wait. */
@Singleton
class BrandStartupSession internal constructor(
    private val elapsedRealtime: () -> Long,
) {
    @Inject
    constructor() : this(SystemClock::elapsedRealtime)

    private val active = MutableStateFlow(true)
    private var deadline: Long? = null

    val activeFlow: StateFlow<Boolean> = active.asStateFlow()

    suspend fun awaitCompletion() {
        if (!active.value) return
        // The first caller fixes the deadline. For example, a first call at 10_000 ms sets 12_000,
        // and a later call at 11_500 waits 500 ms.
        val completionDeadline = deadline ?: (elapsedRealtime() + 2_000L).also { deadline = it }
        delay((completionDeadline - elapsedRealtime()).coerceAtLeast(0L))
        active.value = false
    }
}
