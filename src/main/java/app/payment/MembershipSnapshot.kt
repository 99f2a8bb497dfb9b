/*
 * VIP membership state of one account; expiry checks ignore it unless claimsReliable is true.
 */
package app.payment

import java.time.Instant

data class MembershipSnapshot(
    val accountId: String,
    val vipIsPermanent: Boolean,
    val vipExpiresAt: Instant?,
    val claimsReliable: Boolean
)
