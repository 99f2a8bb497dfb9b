package com.obnetor.xfdm.core.media.auth

/**
 * Why a signed-media transfer could not be recovered in place. Carried by
 * [MediaAuthState.AuthFailed] and [ReauthResult.Failed].
 */
enum class MediaAuthorizationFailure {
    /**
     * Each name appears in the MediaAuthorizationException message, so renaming a value changes
     * that message.
     */
    SourceGone,

    RevisionChanged,

    RateLimited,

    Unavailable,

    Rejected,
}
