/*
 * Same empty tap handling as NoOpTapHandlerA, kept as a separate singleton so each call site can
 * pass its own handler instance.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private fun ignoreTap(offset: Offset) = Unit

internal object NoOpTapHandlerB : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The callback discards the tap offset and returns Unit.
        detectTapGestures(onTap = ::ignoreTap)
    }
}
