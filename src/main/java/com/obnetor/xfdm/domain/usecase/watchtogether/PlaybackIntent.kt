package com.obnetor.xfdm.domain.usecase.watchtogether

/**
 * Pause and Play here are separate types from those in PlayerCommand. This Pause has no position,
 * and none of these types equals a PlayerCommand.
 */
sealed interface PlaybackIntent {
    /** Carries the target position in milliseconds, and equality is by that position. */
    data class HardSeek(val positionMs: Long) : PlaybackIntent
    data object Pause : PlaybackIntent
    data object Play : PlaybackIntent
    /** The rate is a plain float and no range is checked here. */
    data class SetRate(val rate: Float) : PlaybackIntent
}
