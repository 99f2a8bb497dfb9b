package com.obnetor.xfdm.domain.model.play

/**
 * Lists the player states a playback session can record: idle, buffering, ready and ended.
 */
enum class PlaybackSessionPlayerState {
    Idle,
    Buffering,
    Ready,
    Ended,
}
