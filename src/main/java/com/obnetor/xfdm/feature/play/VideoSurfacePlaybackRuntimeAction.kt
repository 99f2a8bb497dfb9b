/*
 * Reports the playing and loading flags together through one callback, in that argument order.
 */
package com.obnetor.xfdm.feature.play

private class VideoSurfacePlaybackRuntimeAction(
    private val onPlaybackRuntimeChanged: (Boolean, Boolean) -> Unit,
    private val isPlaying: Boolean,
    private val isLoading: Boolean
) {
    fun run() {
        onPlaybackRuntimeChanged(isPlaying, isLoading)
    }
}
