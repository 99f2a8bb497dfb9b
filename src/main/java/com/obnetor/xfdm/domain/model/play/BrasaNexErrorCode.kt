/*
 * Lists structured BrasaNex errors, spanning sign-in, input validation, duplicates, rate limits,
 * disabled intake and Unknown.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexErrorCode {
    NotSignedIn,
    InvalidReason,
    DescriptionTooLong,
    EpisodeNotFound,
    AlreadySubmitted,
    StaleUpdateNotEligible,
    RateLimited,
    IdempotencyConflict,
    IntakeDisabled,
    InvalidRequest,
    NotFound,
    Unknown,
}
