/*
 * A pointer input handler that calls onTap on each detected tap, but only when gestures is true.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class SimpleTapHandler(
    private val gestures: Boolean,
    private val onTap: () -> Unit,
) : PointerInputEventHandler {

    companion object {
        /**
         * Drops the tap position, so callers learn only that a tap happened.
         */
        private fun invokeTap(onTap: () -> Unit, offset: Offset) {
            onTap()
        }
    }

    override suspend fun PointerInputScope.invoke() {
        // When false, invoke returns at once and installs no detector, so this handler never calls
        // onTap.
        if (gestures) {
            detectTapGestures(onTap = { offset -> invokeTap(onTap, offset) })
        }
    }
}
