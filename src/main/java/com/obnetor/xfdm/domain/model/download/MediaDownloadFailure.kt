/*
 * Enumerates the reasons a media download can fail, covering size, space, access, service, network
 * and storage problems.
 */
package com.obnetor.xfdm.domain.model.download

enum class MediaDownloadFailure {
    UnknownSize,
    InsufficientSpace,
    SourceUnavailable,
    Forbidden,
    AuthorizationExpired,
    RateLimited,
    UpdateRequired,
    IntegrityRequired,
    ServiceUnavailable,
    Network,
    Storage,
    RevisionChanged,
    Unexpected,
}
