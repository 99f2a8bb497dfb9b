/*
 * A pointer input handler that passes its tag string to onTap on each detected tap while enabled
 * is true.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TapHandler(
    private val enabled: Boolean,
    private val onTap: (String) -> Unit,
    private val tag: String,
) : PointerInputEventHandler {

    companion object {
        /**
         * The tap offset is discarded, so only the tag reaches the callback.
         */
        fun dispatchTap(
            onTap: (String) -> Unit,
            tag: String,
            offset: Offset,
        ) {
            onTap(tag)
        }
    }

    override suspend fun PointerInputScope.invoke() {
        // Enabled is checked once when invoke starts; with false, no detector runs and this
        // handler never calls onTap.
        if (enabled) {
            detectTapGestures(onTap = { offset -> dispatchTap(onTap, tag, offset) })
        }
    }
}
