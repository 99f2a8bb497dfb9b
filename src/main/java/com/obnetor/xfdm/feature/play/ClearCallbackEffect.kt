package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.DisposableEffectResult

private class ClearCallbackEffect(
    val callback: (PlayEventArgs?) -> Unit,):DisposableEffectResult{
    /**
     * Sending null on dispose clears the args the callback last received.
     */
    override fun dispose() {
        // 清除
        callback(null)
    }

}
