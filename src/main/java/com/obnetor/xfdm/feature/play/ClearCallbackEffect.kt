package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.DisposableEffectResult

internal class ClearCallbackEffect(
    val callback: (PlaybackPictureInPictureSession?) -> Unit,):DisposableEffectResult{
    /**
     * Sending null on dispose clears the session the callback last received.
     */
    override fun dispose() {
        // 清除
        callback(null)
    }

}
