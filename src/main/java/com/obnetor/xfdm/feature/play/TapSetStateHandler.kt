/*
 * Builds a per-instance pointer input handler that, on every tap, forwards the constructor's text
 * and state together with the tap offset to setStateOnTap.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

class TapSetStateHandler(
    private val text: String,
    private val state: MutableState<String>,
) {
    val handler = PointerInputEventHandler {
        detectTapGestures(onTap = { offset -> setStateOnTap(text, state, offset) })
    }

    companion object {
        /**
         * The offset is ignored; updateText is called with the state first and the text second.
         */
        fun setStateOnTap(text: String, state: MutableState<String>, offset: Offset) {
            updateText(state, text)
        }
    }
}
