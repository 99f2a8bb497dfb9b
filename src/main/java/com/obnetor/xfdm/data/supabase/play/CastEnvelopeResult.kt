/*
 * A cast request ends either with an envelope or with a failure reason and an optional retry delay
 * in seconds.
 */
package com.obnetor.xfdm.data.supabase.play

sealed interface CastEnvelopeResult {
    data class Success(val envelope: AndroidCastEnvelope) : CastEnvelopeResult
    data class Failure(
        val reason: AndroidPlaybackFailure,
        val retryAfterSeconds: Int? = null
    ) : CastEnvelopeResult
}
