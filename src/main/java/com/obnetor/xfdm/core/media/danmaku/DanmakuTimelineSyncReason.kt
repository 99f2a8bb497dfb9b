/*
 * Reasons a danmaku timeline is resynced, each with a logValue string.
 */
package com.obnetor.xfdm.core.media.danmaku

enum class DanmakuTimelineSyncReason(
    val logValue: String
) {
    InitialAlignment("initial_alignment"),
    ClockDrift("clock_drift"),
    EngineClockOffset("engine_clock_offset")
}
