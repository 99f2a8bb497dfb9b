/*
 * Logs the resume position, seeks the session there, starts playback, then invokes the dismissal
 * callback, in that order.
 */
package com.obnetor.xfdm.feature.play

import android.util.Log
import playback.PlaySession

private class VideoSurfaceAutoResumeAction(
    private val autoResumeMs: Long?,
    private val controls: PlaySession,
    private val onResumeDismissed: () -> Unit
) {
    fun run() {
        Log.i(
            "XfdmPlaybackTrace",
            "component=screen event=auto_resume_apply position_ms=$autoResumeMs"
        )
        controls.seekTo(autoResumeMs)
        controls.play()
        onResumeDismissed()
    }
}
