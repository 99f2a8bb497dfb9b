/*
 * Holds process-wide enhancement failure state as atomics, so that callers on any thread agree on
 * it. Three one-shot flags record a failure for each mode. degrade raises a shared level by one
 * step per call, up to a cap of 2.
 */
package com.obnetor.xfdm.core.media.player

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class VideoEnhancementFailureState @Inject constructor() {
    private val attemptCount = AtomicInteger(0)
    private val fallbackUsed = AtomicBoolean(false)
    private val recoveryRequested = AtomicBoolean(false)
    private val retryRequested = AtomicBoolean(false)

    val degradeLevel: Int get() = attemptCount.get()

    val anime4kFastFailed: Boolean get() = fallbackUsed.get()

    val anime4kUpscaleMFailed: Boolean get() = retryRequested.get()

    val anime4kRestoreFailed: Boolean get() = recoveryRequested.get()

    /**
     * The compareAndSet returns true only for the first caller to record this failure. Later calls
     * return false and leave the flag set.
     */
    fun recordAnime4kFastFailure(): Boolean = fallbackUsed.compareAndSet(false, true)

    fun recordAnime4kUpscaleMFailure(): Boolean = retryRequested.compareAndSet(false, true)

    fun recordAnime4kRestoreFailure(): Boolean = recoveryRequested.compareAndSet(false, true)

    /**
     * Retries its compareAndSet until it succeeds or the level reaches 2. Successive calls return
     * 0→1, then 1→2, then null from then on.
     */
    fun degrade(): AttemptSlot? {
        while (true) {
            val current = attemptCount.get()
            if (current >= 2) {
                return null
            }

            val next = current + 1
            if (attemptCount.compareAndSet(current, next)) {
                return AttemptSlot(
                    from = current,
                    to = next
                )
            }
        }
    }
}
