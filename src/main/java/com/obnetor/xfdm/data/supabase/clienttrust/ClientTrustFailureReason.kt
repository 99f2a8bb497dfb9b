/*
 * Lists the ways a client-trust call can fail; two cases carry an optional number, a retry delay
 * in seconds or a minimum version code.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

sealed interface ClientTrustFailureReason {
    data object InvalidRequestReason : ClientTrustFailureReason
    data class RateLimitedReason(val retryAfterSeconds: Int?) : ClientTrustFailureReason
    data object IntegrityRequiredReason : ClientTrustFailureReason
    data class UpdateRequiredReason(val minimumVersionCode: Int?) : ClientTrustFailureReason
    data object UnauthorizedReason : ClientTrustFailureReason
    data object ServiceUnavailableReason : ClientTrustFailureReason
}
