/*
 * A pointer input handler that calls onTapCallback for each tap that detectTapGestures recognizes.
 * The callback takes no arguments, so the tap position never reaches it.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapGestureHandler(
    private val onTapCallback: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        fun onTap(callback: () -> Unit,offset: Offset) = callback()
        detectTapGestures(onTap = { offset -> onTap(onTapCallback,offset) })

    }
}
