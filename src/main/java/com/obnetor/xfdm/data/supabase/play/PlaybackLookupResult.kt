/*
 * A lookup yields either an untyped list whose elements may be null, or a failure reason with an
 * optional retry delay.
 */
package com.obnetor.xfdm.data.supabase.play

sealed interface PlaybackLookupResult {
    data class Success(val results: List<Any?>) : PlaybackLookupResult
    data class Failure(val reason: AndroidPlaybackFailure, val retryAfterSeconds: Int? = null) :
        PlaybackLookupResult
}
