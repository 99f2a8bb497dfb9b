/*
 * Lists the playback failure kinds as a closed set, so a when expression over them can be checked
 * for exhaustiveness.
 */
package com.obnetor.xfdm.data.supabase.play

enum class AndroidPlaybackFailure {
    BadRequest,
    ClientSessionRequired,
    ClientSessionExpired,
    Forbidden,
    IntegrityRequired,
    UpdateRequired,
    RateLimited,
    NotFound,
    DownloadSizeUnknown,
    HlsNotReady,
    HlsNotSupported,
    CastNotSupported,
    RecoverableTransport,
    ServiceUnavailable,
    Unexpected,
}
