/*
 * A pointer input handler that passes its fixed speed value to onTap on every tap; for example, a
 * handler built with 1.5f passes 1.5f each time.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class SpeedTapHandler(
    private val onTap: (Float) -> Unit,
    private val value: Float,
) : PointerInputEventHandler {

    companion object {
        /**
         * Ignores the offset; the value is fixed at construction, so a different speed needs a new
         * handler.
         */
        fun dispatchSpeed(
            onTap: (Float) -> Unit,
            value: Float,
            offset: Offset,
        ) {
            onTap(value)
        }
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset -> dispatchSpeed(onTap, value, offset) },
        )
    }
}
