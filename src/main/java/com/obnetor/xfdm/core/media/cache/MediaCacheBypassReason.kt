/*
 * Lists the twelve reasons a request can bypass the media cache, from missing context to an
 * uncacheable resource.
 */
package com.obnetor.xfdm.core.media.cache

enum class MediaCacheBypassReason {
    MissingContext,
    UnknownSchema,
    UnknownKind,
    InvalidIdentity,
    InvalidRevision,
    UnknownProfile,
    InvalidOrigin,
    OriginNotAllowed,
    InvalidScope,
    InvalidRendition,
    ScopeMismatch,
    ResourceNotCacheable,
}
