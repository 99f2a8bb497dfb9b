package com.obnetor.xfdm.domain.model.play

/**
 * Sorts playback startup failures into coarse kinds: network, HTTP, authorization, source, or
 * other.
 */
enum class PlaybackStartupFailureKind {
    Network,
    Http,
    Authorization,
    Source,
    Other,
}
