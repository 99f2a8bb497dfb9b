package com.obnetor.xfdm.data.supabase.clienttrust

/**
 * Retry delay and minimum version are nullable, so callers need a fallback when either is missing.
 */
sealed interface ClientTrustFailureReason {
    data object InvalidRequest : ClientTrustFailureReason
    data class RateLimited(val retryAfterSeconds: Int?) : ClientTrustFailureReason
    data object IntegrityRequired : ClientTrustFailureReason
    data class UpdateRequired(val minimumVersionCode: Int?) : ClientTrustFailureReason
    data object Unauthorized : ClientTrustFailureReason
    data object ServiceUnavailable : ClientTrustFailureReason
}
