/*
 * Supplies a pointer-input handler that detects taps and does nothing with them, so a modifier can
 * take taps without reacting.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private fun ignoreTap(offset: Offset) = Unit

internal object NoOpTapHandlerA : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Being an object, the same handler instance is shared by every caller.
        detectTapGestures(onTap = ::ignoreTap)
    }
}
