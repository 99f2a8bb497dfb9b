package com.obnetor.xfdm.core.ui.component

/** Runs an action only when at least [intervalMillis] have passed since the last accepted run. */
internal class Debouncer(private val nowMillis: () -> Long) {
    private var lastActionMillis = Long.MIN_VALUE

    fun runIfElapsed(intervalMillis: Long = 600L, action: () -> Unit) {
        val now = nowMillis()
        val lastUptimeMillis = lastActionMillis
        // Sentinel check comes first, as now - MIN_VALUE overflows. With 600: last 1000, 1500
        // dropped, 1600 runs.
        if (lastUptimeMillis != Long.MIN_VALUE && now - lastUptimeMillis < intervalMillis) {
            return
        }
        lastActionMillis = now
        action()
    }
}
