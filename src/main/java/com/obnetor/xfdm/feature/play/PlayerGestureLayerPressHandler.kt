/*
 * Handles one press on the player gesture layer. It records the down position and finds the
 * touched side. The result of computeSeekValue becomes the render id at down, and any hit is
 * reported to onDanmakuHold. It then waits for the press to end. Cleanup ends an active long-press
 * speed boost and resets the HUD. It also clears the hold and resets the shared id and flag, so
 * the next press starts from a clean state.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref

suspend fun PressGestureScope.handleDanmakuPress(
    pointerInput: PointerInputScope,
    downHitRenderId: Ref.ObjectRef<Long?>,
    hudState: MutableState<PlayerControlState>,
    downPosition: MutableState<Offset>,
    density: Density,
    danmakuHitTest: State<(Float, Float, Float, Float) -> Long?>,
    isPlaying: State<Boolean>,
    danmakuAllowOverlap: State<Boolean>,
    onDanmakuHold: State<(Long?) -> Unit>,
    longPressBoost: MutableState<Boolean>,
    onSpeedBoost: State<(Boolean) -> Unit>,
    danmakuHitLongPress: MutableState<Boolean>,
    offset: Offset
) {
    try {
        downPosition.setDragOffset(offset)
        val side = getGestureSide(offset.x, pointerInput.size.width)
        val renderIdAtDown = computeSeekValue(density, danmakuHitTest, isPlaying, danmakuAllowOverlap, offset, side)
        renderIdAtDown?.let { onDanmakuHold.getOnDragEndCallback().invoke(it) }
        // The id is kept in the caller's ref until cleanup clears it.
        downHitRenderId.element = renderIdAtDown
        tryAwaitRelease()
    } finally {
        // Runs on release and on cancellation alike.
        if (longPressBoost.isLongPressBoost()) {
            longPressBoost.setLongPressBoost(false)
            hudState.value = PlayerControlState.NoneState
            onSpeedBoost.getOnVolumeChangeCallback().invoke(false)
        }
        // The null hold is sent only when a hit was reported at down. It is skipped while
        // danmakuHitLongPress is set.
        if (downHitRenderId.element != null && !danmakuHitLongPress.isSeekDragging()) {
            onDanmakuHold.getOnDragEndCallback().invoke(null)
        }
        downHitRenderId.element = null
        danmakuHitLongPress.setSeekDragging(false)
    }
}
