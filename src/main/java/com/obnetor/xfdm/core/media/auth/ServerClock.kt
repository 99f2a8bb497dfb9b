package com.obnetor.xfdm.core.media.auth

import android.os.SystemClock
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Wall-clock source for media-authorization decisions.
 */
@Singleton
class ServerClock(
    private val wallClockMillis: () -> Long,
    private val elapsedRealtimeMillis: () -> Long,
) {
    /**
     * The injected constructor binds the device wall clock and SystemClock.elapsedRealtime.
     */
    @Inject
    constructor() : this(
        wallClockMillis = { System.currentTimeMillis() },
        elapsedRealtimeMillis = { SystemClock.elapsedRealtime() },
    )

    /** Device wall-clock time in milliseconds. */
    fun nowMillis(): Long = wallClockMillis()

    /**
     * Integer division truncates, so 1_999 ms gives 1 second.
     */
    fun nowSeconds(): Long = nowMillis() / 1_000

    /**
     * No trusted server time source is available, so this is always false.
     */
    fun isServerTimeTrusted(): Boolean = false
}
