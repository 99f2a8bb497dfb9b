/*
 * A stateless singleton, so every use shares one handler instance with no captured state.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Detects taps and does nothing with them.
internal object TapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still lets detectTapGestures consume each completed tap.
        detectTapGestures(onTap = { })
    }
}
