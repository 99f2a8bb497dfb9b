package com.obnetor.xfdm.domain.model.user

/**
 * A categorical failure while loading or displaying the signed-in user.
 */
enum class UserSessionErrorKind {
    Network,

    ProfileUnavailable,

    /**
     * Catch-all for failures that are neither Network nor ProfileUnavailable.
     */
    Unknown,
}
