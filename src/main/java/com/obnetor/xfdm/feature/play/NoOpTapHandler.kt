/*
 * A pointer input handler that runs detectTapGestures with an empty onTap, so taps are detected
 * but nothing happens.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 无活动: 内部 [detectTapGestures] 的 onTap 为空实现。
 */
private object NoOpTapHandler : PointerInputEventHandler {
    private fun onTapIgnored(position: Offset) {
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = ::onTapIgnored)
    }
}
