package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

suspend fun AwaitPointerEventScope.chromeProgressBarPointer(
    durationMs: Long,
    clickToSeekEnabled: Boolean,
    ui: MutableState<PlayerState>,
    currentOnSeekTo: State<(Long) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Width is floored at 1 so fractionAt never divides by zero before the bar is measured.
    val barW = size.width.toFloat().coerceAtLeast(1f)
    // Clamps to 0..1 so drags past either end pin the thumb; e.g. x=150 on a 300px bar gives 0.5.
    fun fractionAt(x: Float) = (x / barW).coerceIn(0f, 1f)

    // Moved changes are consumed so outer gesture handlers don't also act on this drag.
    val slop = awaitTouchSlopOrCancellation(down.id) { change, _ ->
        if (change.positionChange() != Offset.Zero) {
            change.consume()
        }
    }

    // No slop reached: treat the gesture as a tap on the bar.
    if (slop == null) {
        if (clickToSeekEnabled) {
            val f = fractionAt(down.position.x)
            ui.setVideoState(SeekTimeCalculator.beginPendingSeek(ui.readVideoState(), f))
            currentOnSeekTo.readSeekHandler().invoke(SeekTimeCalculator.positionFromFraction(f, durationMs))
        }
        return
    }

    ui.setVideoState(SeekTimeCalculator.startDragging(ui.readVideoState(), fractionAt(down.position.x)))
    // Jumps from the down point to where slop was crossed, so the thumb doesn't trail the finger
    // by the slop distance.
    ui.setVideoState(SeekTimeCalculator.withProgress(ui.readVideoState(), fractionAt(slop.position.x)))

    val followed = drag(slop.id) {
        it.consume()
        ui.setVideoState(SeekTimeCalculator.withProgress(ui.readVideoState(), fractionAt(it.position.x)))
    }
    // A false result means the pointer was cancelled, so no seek is sent.
    if (followed) {
        ui.setVideoState(SeekTimeCalculator.markPendingSeek(ui.readVideoState()))
        currentOnSeekTo.readSeekHandler().invoke(
            SeekTimeCalculator.positionFromFraction(ui.readVideoState().localFraction, durationMs)
        )
    } else {
        ui.setVideoState(SeekTimeCalculator.resumePlayback(ui.readVideoState()))
    }
}
