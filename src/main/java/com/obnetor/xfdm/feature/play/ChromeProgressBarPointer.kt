/*
 * Turns one pointer gesture on the progress bar into a seek. A touch that lifts before crossing
 * slop counts as a tap and seeks straight to the touched fraction when clickToSeekEnabled is set.
 * Crossing slop starts dragging, and the progress follows the finger. A drag that ends with a lift
 * marks a pending seek and sends the final position. A cancelled drag resumes playback without
 * seeking. Each change goes through the transition methods of the SeekUiModel held in ui.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

internal suspend fun AwaitPointerEventScope.chromeProgressBarPointer(
    durationMs: Long,
    clickToSeekEnabled: Boolean,
    ui: MutableState<SeekUiModel>,
    currentOnSeekTo: State<(Long) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // A width of at least 1 keeps the division finite. fractionAt then clamps, so x=150 on a
    // 100-wide bar gives 1 and x=-5 gives 0.
    val barW = size.width.toFloat().coerceAtLeast(1f)
    fun fractionAt(x: Float) = (x / barW).coerceIn(0f, 1f)

    // Moving events are consumed. The result is null if the pointer lifts or is consumed before
    // slop.
    val slop = awaitTouchSlopOrCancellation(down.id) { change, _ ->
        if (change.positionChange() != Offset.Zero) {
            change.consume()
        }
    }

    // No slop reached: treat the gesture as a tap on the bar.
    if (slop == null) {
        if (clickToSeekEnabled) {
            val f = fractionAt(down.position.x)
            ui.value = ui.value.beginPendingSeek(f)
            currentOnSeekTo.value.invoke(positionFromFraction(f, durationMs))
        }
        return
    }

    ui.value = ui.value.startDragging(fractionAt(down.position.x))
    // The model starts from the down point and then jumps to the slop point, so the movement used
    // up by slop is not lost.
    ui.value = ui.value.withProgress(fractionAt(slop.position.x))

    val followed = drag(slop.id) {
        it.consume()
        ui.value = ui.value.withProgress(fractionAt(it.position.x))
    }
    // drag returns true only if the pointer lifted; a cancellation gives false.
    if (followed) {
        ui.value = ui.value.markPendingSeek()
        currentOnSeekTo.value.invoke(
            positionFromFraction(ui.value.localFraction, durationMs)
        )
    } else {
        ui.value = ui.value.resumePlayback()
    }
}
