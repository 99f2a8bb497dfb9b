/*
 * Converts between a seek-bar fraction and a playback position. Also moves a SeekUiModel between
 * Playing, Dragging and PendingSeek by copying it with a clamped fraction.
 */
package com.obnetor.xfdm.feature.play

import kotlin.math.abs

/**
 * A non-positive duration gives 0, and the fraction is clamped, so 1.5 with duration 1000 yields
 * 1000.
 */
internal fun positionFromFraction(fraction: Float, duration: Long): Long {
    if (duration <= 0L) return 0L
    return (fraction.coerceIn(0f, 1f) * duration).toLong()
}

internal fun fractionOf(position: Long, duration: Long): Float {
    if (duration <= 0L) return 0f
    return (position.toFloat() / duration).coerceIn(0f, 1f)
}

internal fun SeekUiModel.startDragging(fraction: Float): SeekUiModel = copy(mode = SeekUiMode.Dragging, localFraction = fraction.coerceIn(0f, 1f))

internal fun SeekUiModel.beginPendingSeek(fraction: Float): SeekUiModel = copy(mode = SeekUiMode.PendingSeek, localFraction = fraction.coerceIn(0f, 1f))

internal fun SeekUiModel.withProgress(fraction: Float): SeekUiModel = copy(localFraction = fraction.coerceIn(0f, 1f))

internal fun SeekUiModel.markPendingSeek(): SeekUiModel = copy(mode = SeekUiMode.PendingSeek)

internal fun SeekUiModel.settleSeek(position: Long, duration: Long, dragging: Boolean, tolerance: Long = 400L): SeekUiModel {
    // For example, fraction 0.5 and duration 10000 target 5000, and a reported position of 5300 is
    // within 400, so the mode becomes Playing. While dragging, it stays pending.
    if (mode == SeekUiMode.PendingSeek && !dragging && abs(position - positionFromFraction(localFraction, duration)) <= tolerance) return markPlaying()
    return this
}

internal fun SeekUiModel.markPlaying(): SeekUiModel = copy(mode = SeekUiMode.Playing)

internal fun SeekUiModel.resumePlayback(): SeekUiModel = copy(mode = SeekUiMode.Playing)
