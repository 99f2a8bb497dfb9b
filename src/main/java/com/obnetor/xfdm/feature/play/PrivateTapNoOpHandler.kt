/*
 * Holds one shared pointer input handler that detects taps and discards each offset, so a tap has
 * no effect.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

object PrivateTapNoOpHandler {
    private fun ignoreTap(offset: Offset) {
    }

    val handler = PointerInputEventHandler {
        detectTapGestures(onTap = { offset -> ignoreTap(offset) })
    }
}
