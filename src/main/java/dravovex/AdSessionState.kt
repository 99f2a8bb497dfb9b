/*
 * Restoring, SignedOut, or Session, which carries the account id, token issue and expiry instants,
 * permanence, optional membership expiry, and claim reliability.
 */
package dravovex

import java.time.Instant

sealed interface AdSessionState {
    data object Restoring : AdSessionState
    data object SignedOut : AdSessionState
    data class Session(
        val accountId: String,
        val tokenExpiresAt: Instant,
        val tokenIssuedAt: Instant,
        val isPermanent: Boolean,
        val membershipExpiresAt: Instant?,
        val claimsReliable: Boolean,
    ) : AdSessionState
}
