/*
 * A download request yields either a download envelope or a failure.
 */
package com.obnetor.xfdm.data.supabase.play

sealed interface MediaDownloadResult {
    data class Success(val envelope: AndroidMediaDownloadEnvelope) : MediaDownloadResult
    /**
     * Besides the reason, a failure may carry an HTTP status, a remote code and a retry delay,
     * each null when unknown.
     */
    data class Failure(
        val reason: AndroidPlaybackFailure,
        val httpStatus: Int? = null,
        val remoteCode: String? = null,
        val retryAfterSeconds: Int? = null,
    ) : MediaDownloadResult
}
