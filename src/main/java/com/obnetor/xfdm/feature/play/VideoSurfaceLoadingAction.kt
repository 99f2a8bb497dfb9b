/*
 * Once loading ends, sets the danmaku-started flag to true through syncFlagState; while loading,
 * leaves it unchanged.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.MutableState

private class VideoSurfaceLoadingAction(
    private val isLoading: Boolean,
    private val danmakuStarted: MutableState<Boolean>
) {
    fun run() {
        if (!isLoading) {
            syncFlagState(danmakuStarted, true)
        }
    }
}
