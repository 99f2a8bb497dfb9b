package com.obnetor.xfdm.domain.model.play

/**
 * Lists outcomes a playback probe can report, from full success to transport failure.
 */
enum class PlaybackProbeOutcome {
    FullSuccess,
    Partial,
    RangeIgnored,
    AuthRejected,
    HttpError,
    InvalidContent,
    MetadataMismatch,
    TransportFailure,
}
