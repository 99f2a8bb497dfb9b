/*
 * Decides whether a new membership snapshot extends VIP expiry past an earlier one.
 */
package app.payment

object MembershipExpiryChecker {
    fun isExpiryExtension(
        before: MembershipSnapshot?,
        after: MembershipSnapshot
    ): Boolean {
        if (!after.claimsReliable) return false
        if (after.vipIsPermanent) return true

        val afterExpiry = after.vipExpiresAt ?: return false
        // With no reliable earlier expiry, any new expiry counts as an extension.
        val beforeExpiry = before?.takeIf { it.claimsReliable }?.vipExpiresAt ?: return true
        return afterExpiry.isAfter(beforeExpiry)
    }
}
