/*
 * Suspends the caller for the given milliseconds without blocking its thread.
 */
package com.obnetor.xfdm.data.repository.play

import kotlinx.coroutines.delay

internal suspend fun delayMillis(value: Long) {
    delay(value)
}
