/*
 * On dispose, passes false to the callback that readCallback obtains from the held state.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class ReadCallbackEffect(val callbackState: State<(Boolean) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        readCallback(callbackState)(false)
    }

}
