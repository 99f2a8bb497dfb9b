/*
 * Reads three time sources into one snapshot: monotonic milliseconds since boot, wall-clock epoch
 * seconds and the device boot count as text.
 */
package com.obnetor.xfdm.data.repository.adfree

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import adfree.ClockReadings
import com.obnetor.xfdm.domain.repository.SessionStateRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidAdFreeClock @Inject constructor(
    @ApplicationContext context: Context
) : SessionStateRepository {
    private val contentResolver = context.applicationContext.contentResolver

    override fun observeState(): ClockReadings {
        return ClockReadings(
            elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
            wallClockEpochSeconds = maxOf(System.currentTimeMillis() / 1000L, 1L),
            bootMarker = readBootCount()
        )
    }

    // Missing or non-positive boot counts yield null.
    private fun readBootCount(): String? {
        // runCatching turns any thrown exception, such as a missing setting, into null.
        return runCatching {
            val value = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT)
            if (value > 0) value.toString() else null
        }.getOrNull()
    }
}
