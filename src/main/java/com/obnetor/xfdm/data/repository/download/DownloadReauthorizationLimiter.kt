/*
 * Rate-limits download reauthorization with a sliding window of granted timestamps, allowing at
 * most perMinute grants in any 60 seconds and perHour grants in any hour. The timestamps come from
 * a monotonic clock, so the deque stays in ascending order.
 */
package com.obnetor.xfdm.data.repository.download

import android.os.SystemClock
import javax.inject.Inject

class DownloadReauthorizationLimiter(
    private val perMinute: Int,
    private val perHour: Int,
    private val elapsedRealtimeMillis: () -> Long,
) {
    private val timestamps = ArrayDeque<Long>()

    init {
        require(perMinute > 0 && perHour >= perMinute)
    }

    @Inject constructor() : this(
        perMinute = 2,
        perHour = 15,
        elapsedRealtimeMillis = { SystemClock.elapsedRealtime() },
    )

    // Returns null when a slot was taken, otherwise the seconds to wait before retrying.
    @Synchronized
    fun tryAcquire(): Long? {
        val now = elapsedRealtimeMillis()
        // Entries at least an hour old are pruned first, so size counts only grants within the
        // hour.
        while (timestamps.isNotEmpty() && now - timestamps.first() >= 60L * 60L * 1000L) {
            timestamps.removeFirst()
        }
        val lastMinute = timestamps.count { now - it < 60_000L }
        val waitMillis = when {
            timestamps.size >= perHour -> timestamps.first() + 60L * 60L * 1000L - now
            // The deque is ascending, so the last lastMinute entries are the recent ones. With
            // perMinute 2, grants at 10 s and 40 s and now at 50 s, the wait is 10000 + 60000 −
            // 50000 = 20000 ms.
            lastMinute >= perMinute -> timestamps[timestamps.size - lastMinute] + 60_000L - now
            else -> null
        }
        // Rounds up to whole seconds, so a 1 ms wait is reported as 1 second.
        if (waitMillis != null) return (waitMillis + 999L) / 1000L
        timestamps.addLast(now)
        return null
    }
}
