/*
 * Forwards a positive duration to its callback; zero or negative durations are dropped.
 */
package com.obnetor.xfdm.feature.play

private class VideoSurfaceDurationAction(
    private val durationMs: Long,
    private val onDurationChanged: (Long) -> Unit
) {
    fun run() {
        if (durationMs > 0L) {
            onDurationChanged(durationMs)
        }
    }
}
