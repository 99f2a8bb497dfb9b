/*
 * Enumerates the verdicts a playback preflight check can reach, from no source to reachable.
 */
package com.obnetor.xfdm.domain.model.play

enum class PlayPreflightVerdict {
    NoSource,
    Unreachable,
    Reachable,
    Inconclusive,
    RateLimited,
    Forbidden,
    StillLoading,
    Error,
}
