/*
 * A pointer input handler that runs detectTapGestures and, on each tap, calls onTap with the url
 * of the playUrl given at construction.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.brasanex.PlayUrl

/**
 * 通过 [dispatchTap] 转发 onTap 回调: 捕获 [onTap] 和 [playUrl] 为主构造参数。
 */
private class TapDispatchHandler(
    private val onTap: (Any) -> Unit,
    private val playUrl: PlayUrl,
) : PointerInputEventHandler {
    private fun dispatchTap(position: Offset) {
        // The tap position is ignored, so onTap receives only playUrl.url.
        onTap(playUrl.url)
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = ::dispatchTap)
    }
}
