package com.obnetor.xfdm.domain.model.play

/**
 * Lists failure codes for sending a danmaku, from sign-in and rate limits to exam requirements and
 * bans.
 */
enum class SendDanmakuFailureCode {
    NotSignedIn,
    RateLimited,
    TooLong,
    Invalid,
    NotFound,
    EmailNotVerified,
    EtiquetteRequired,
    ComprehensiveRequired,
    Banned,
    Unknown,
}
