/*
 * A permit result is either an issued permit string or a failure reason with optional retry
 * seconds.
 */
package com.obnetor.xfdm.data.supabase.adfree

internal sealed interface AdFreePermitResponse {
    data class Issued(val permit: String) : AdFreePermitResponse

    data class Failure(
        val reason: AdFreePermitRemoteFailure,
        val retryAfterSeconds: Int? = null,
    ) : AdFreePermitResponse
}
