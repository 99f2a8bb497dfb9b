/*
 * Closed set of failure kinds for the remote ad-free permit call, so callers can branch
 * exhaustively with when.
 */
package com.obnetor.xfdm.data.supabase.adfree

enum class AdFreePermitRemoteFailure {
    BadRequest,
    Unauthorized,
    AccountNotFound,
    ClientSessionRequired,
    ClientSessionExpired,
    IntegrityRequired,
    Forbidden,
    UnsupportedKid,
    UpdateRequired,
    RateLimited,
    ServiceUnavailable,
    RecoverableTransport,
    Unexpected,
}
