/*
 * Checks two account rules without a server, both judged against one fixed instant: membership
 * read from a token's VIP claims, and whether a pending order still offers payment.
 */
package com.obnetor.xfdm.feature.profile

import app.profile.ProfileOrder
import app.session.isVipActive
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus
import com.obnetor.xfdm.data.supabase.user.AuthResponseMapper
import java.time.Instant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import profiledata.isPendingWithText

class AccountRulesTest {
    /**
     * Fixed once, so the claim expiries and the checks compare against the same moment.
     */
    private val now = Instant.now()

    /**
     * Encodes the JSON as base64url without padding and puts it between the fixed segments h and
     * s, so parseVipStatus works only from these claims.
     */
    private fun claims(json: String) =
        AuthResponseMapper().parseVipStatus("h." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) + ".s")

    /**
     * Counts as active only when the claims are reliable and isVipActive also holds at now.
     */
    private fun active(json: String) = claims(json).let { it.reliableForMembership && isVipActive(it.isPermanent, it.expiresAt, now) }

    @Test
    fun membershipIsReadFromTheTokensVipClaimsAndTheirExpiry() {
        assertTrue(active("""{"vip_is_permanent":false,"vip_expires_at":"${now.plusSeconds(3600)}"}"""))
        assertFalse(active("""{"vip_is_permanent":false,"vip_expires_at":"${now.minusSeconds(1)}"}"""))
        assertTrue(active("""{"vip_is_permanent":true}"""))
        // An expiry equal to now already counts as lapsed.
        assertFalse(isVipActive(false, now, now))
        // no VIP claims, a quoted flag or an unreadable expiry: not evidence either way
        assertFalse(claims("""{"sub":"x"}""").reliableForMembership)
        assertEquals(false, claims("""{"vip_is_permanent":"true"}""").isPermanent)
        assertFalse(claims("""{"vip_is_permanent":false,"vip_expires_at":"soon"}""").reliableForMembership)
    }

    @Test
    fun aPendingOrderOffersContinuedPaymentOnlyUntilItExpires() {
        // Only the expiry differs between calls, so each result turns on it.
        fun order(expiresAt: Instant) = ProfileOrder("1", "XF1", "月度会员", 30, 15.0, null, null, ProfileOrderStatus.Pending,
            now.toString(), null, false, "http://127.0.0.1/pay", expiresAt.toString(), true)
        assertTrue(order(now.plusSeconds(600)).isPendingWithText)
        // an order that expired while the orders list stood open: the list still says 待支付, but 继续支付 is gone
        assertFalse(order(now.minusSeconds(1)).isPendingWithText)
    }
}
