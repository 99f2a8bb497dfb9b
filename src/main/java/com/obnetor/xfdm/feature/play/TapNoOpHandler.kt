/*
 * Exposes one pointer input handler that detects taps and passes each offset to the public
 * ignoreTap, which does nothing.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

object TapNoOpHandler {
    fun ignoreTap(offset: Offset) {
    }

    val handler = androidx.compose.ui.input.pointer.PointerInputEventHandler {
        detectTapGestures(onTap = { offset -> ignoreTap(offset) })
    }
}
