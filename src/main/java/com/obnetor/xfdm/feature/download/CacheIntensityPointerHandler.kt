/*
 * Turns presses and drags on a track into cache level choices. Each gesture sets the dragging
 * flag, maps every pointer x position to a level index and calls the change callback only when
 * that level differs from the current one. It clears the flag once the pointer lifts or drops out
 * of the event. The level and the callback are read through State, so a running gesture sees their
 * latest values.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel
import kotlin.math.roundToInt

private class CacheIntensityPointerHandler(
    private val draggingState: MutableState<Boolean>,
    private val lastIndex: Int,
    private val currentLevelState: State<XfdmMediaCacheLevel>,
    private val onChangeState: State<(XfdmMediaCacheLevel) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passing requireUnconsumed = false lets a press start a drag even if another handler
            // consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            val pointerId = down.id
            draggingState.value = true
            updateFromPointer(down.position.x)
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                if (!change.pressed) {
                    break
                }
                updateFromPointer(change.position.x)
                change.consume()
            }
            draggingState.value = false
        }
    }

    // Maps the pointer's x position on the track to the nearest cache level index.
    private fun AwaitPointerEventScope.updateFromPointer(x: Float) {
        val horizontalPadding = ThumbPadding.toPx()
        val thumbSizePx = ThumbSize.toPx()
        val usable =
            (size.width.toFloat() - horizontalPadding * 2f - thumbSizePx).coerceAtLeast(1f)
        // Example: width 300, padding 10 and thumb 20 give usable 260, and x 150 yields 130/260 =
        // 0.5. Times lastIndex 4, that rounds to index 2.
        val fraction = ((x - horizontalPadding - thumbSizePx / 2f) / usable).coerceIn(0f, 1f)
        val selected = XfdmMediaCacheLevel.fromIndex((fraction * lastIndex).roundToInt())
        if (selected != currentLevelState.value) {
            onChangeState.value(selected)
        }
    }
}
