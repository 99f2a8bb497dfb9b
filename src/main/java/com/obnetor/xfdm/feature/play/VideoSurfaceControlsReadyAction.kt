/*
 * Hands the possibly null play session to the readiness callback when run.
 */
package com.obnetor.xfdm.feature.play

import playback.PlaySession

private class VideoSurfaceControlsReadyAction(
    private val onControlsReady: (PlaySession?) -> Unit,
    private val controls: PlaySession?
) {
    fun run() {
        onControlsReady(controls)
    }
}
