/*
 * Holds the seek bar on a local fraction while it is being dragged or a seek is pending, and
 * converts that fraction to a playback position.
 */
package com.obnetor.xfdm.feature.play

/**
 * 播放模块本地 UI 模型。
 */
internal data class SeekUiModel(
    val mode: SeekUiMode = SeekUiMode.Playing,
    val localFraction: Float = 0f,
) {
    val isDragging: Boolean
        get() = mode == SeekUiMode.Dragging

    /**
     * Outside Playing, player progress is ignored so the thumb does not jump back. For example,
     * 1.3 shows as 1.
     */
    fun coerceFraction(progressFraction: Float): Float = when (mode) {
        SeekUiMode.Playing -> progressFraction.coerceIn(0f, 1f)
        SeekUiMode.Dragging, SeekUiMode.PendingSeek -> localFraction.coerceIn(0f, 1f)
    }

    /**
     * Null means there is no seek to issue.
     */
    fun resolveSeekPosition(totalDuration: Long): Long? = when (mode) {
        SeekUiMode.Playing -> null
        SeekUiMode.Dragging, SeekUiMode.PendingSeek -> {
            positionFromFraction(
                fraction = localFraction,
                duration = totalDuration,
            )
        }
    }
}
