/*
 * Outcome of a reauthorization request: refreshed signed URLs, or a typed failure with an optional
 * retry delay.
 */
package com.obnetor.xfdm.core.media.auth

sealed interface ReauthResult {
    data class ReauthRefreshed(val urls: List<SignedMediaUrl>) : ReauthResult

    data class Failed(
        val reason: MediaAuthorizationFailure,
        val retryAfterSeconds: Long? = null,
    ) : ReauthResult
}
