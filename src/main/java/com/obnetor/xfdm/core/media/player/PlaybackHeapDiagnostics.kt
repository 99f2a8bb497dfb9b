/*
 * Logs two diagnostic events to the observer on each snapshot: first a heap line built from the
 * runtime memory totals and the native heap size, then a playback line built from the player
 * values the caller passes in. The runtime and the native-heap reader are constructor parameters,
 * so other sources can be supplied in place of the process values.
 */
package com.obnetor.xfdm.core.media.player

import android.os.Debug
import com.obnetor.xfdm.core.observability.Observer

internal class PlaybackHeapDiagnostics(
    private val crashReporter: Observer,
    private val runtime: Runtime = Runtime.getRuntime(),
    private val nativeHeapBytes: () -> Long = { Debug.getNativeHeapAllocatedSize() },
) {
    fun logSnapshot(
        sourceMode: String,
        sourceUrl: String?,
        playerState: Int,
        positionMs: Long,
        bufferedMs: Long,
        durationMs: Long,
        videoBitrate: Long,
        droppedFrames: Int,
        renderedFrames: Int,
        playerError: String?,
        loadErrorCount: Int,
    ) {
        // The heap event is logged before the playback event, and each goes under its own tag.
        crashReporter.logEvent(
            tag = "heap",
            message = formatMemory(
                maxMemory = runtime.maxMemory(),
                totalMemory = runtime.totalMemory(),
                freeMemory = runtime.freeMemory(),
                nativeHeapBytes = nativeHeapBytes(),
            ),
        )
        crashReporter.logEvent(
            tag = "playback",
            message = formatPlaybackState(
                sourceMode = sourceMode,
                sourceUrl = sourceUrl,
                playerState = playerState,
                positionMs = positionMs,
                bufferedMs = bufferedMs,
                durationMs = durationMs,
                videoBitrate = videoBitrate,
                droppedFrames = droppedFrames,
                renderedFrames = renderedFrames,
                playerError = playerError,
                loadErrorCount = loadErrorCount,
            ),
        )
    }
}
