package com.obnetor.xfdm.domain.model.play

/**
 * Records how a playback route was picked: by a winner, by server order, or as the single
 * candidate.
 */
enum class PlaybackRouteSelectionOutcome {
    FullWinner,
    PartialWinner,
    ServerOrder,
    SingleCandidate,
}
