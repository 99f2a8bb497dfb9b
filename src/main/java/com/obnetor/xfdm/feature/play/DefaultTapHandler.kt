/*
 * A pointer input handler that runs tap detection but ignores every tap, so a tap triggers no
 * action through it.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object DefaultTapHandler : PointerInputEventHandler {

    /**
     * Receives the tap position and does nothing with it.
     */
    private fun ignoreTap(offset: Offset) {}

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { offset -> ignoreTap(offset) })
    }
}
