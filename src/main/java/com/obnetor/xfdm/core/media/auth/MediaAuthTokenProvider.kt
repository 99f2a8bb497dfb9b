package com.obnetor.xfdm.core.media.auth

/**
 * A context whose signed media URLs the coordinator can renew: its id, and a fetch of fresh URLs.
 */
interface MediaAuthTokenProvider {
    val id: String

    suspend fun fetchAuthToken(): ReauthResult
}
