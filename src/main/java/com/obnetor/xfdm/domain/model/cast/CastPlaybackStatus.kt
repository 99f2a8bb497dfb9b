/*
 * Enumerates six cast playback states, from Idle through Error.
 */
package com.obnetor.xfdm.domain.model.cast

enum class CastPlaybackStatus {
    Idle,
    Buffering,
    Playing,
    Paused,
    Stopped,
    Error,
}
