/*
 * Lists the trust states a client can be in; only Ready carries a session, while Unavailable and
 * UpdateRequired carry optional hints checked at construction.
 */
package app.clienttrust

sealed interface ClientTrustState {
    data object NotEstablished : ClientTrustState
    data object Refreshing : ClientTrustState
    data object VerificationUnavailable : ClientTrustState
    data object IntegrityRequired : ClientTrustState

    data class Ready(
        val session: ClientTrustSession,
    ) : ClientTrustState

    data class Unavailable(
        val retryAfterSeconds: Int? = null,
    ) : ClientTrustState {
        init {
            // A null delay skips the check, zero passes, and a negative delay throws.
            retryAfterSeconds?.let { require(it >= 0) { "Retry delay must not be negative" } }
        }
    }

    data class UpdateRequired(
        val minimumVersionCode: Int?,
    ) : ClientTrustState {
        init {
            // A null version skips the check, and zero or a negative value throws.
            minimumVersionCode?.let { require(it > 0) { "Minimum version code must be positive" } }
        }
    }
}
