package com.obnetor.xfdm.feature.profile

import app.session.isVipActive
import com.obnetor.xfdm.data.supabase.user.AuthResponseMapper
import java.time.Instant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest {
    private val now = Instant.now()

    private fun claims(json: String) =
        AuthResponseMapper().parseVipStatus("h." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) + ".s")

    private fun active(json: String) = claims(json).let { it.reliableForMembership && isVipActive(it.isPermanent, it.expiresAt, now) }

    @Test
    fun membershipIsReadFromTheTokensVipClaimsAndTheirExpiry() {
        assertTrue(active("""{"vip_is_permanent":false,"vip_expires_at":"${now.plusSeconds(3600)}"}"""))
        assertFalse(active("""{"vip_is_permanent":false,"vip_expires_at":"${now.minusSeconds(1)}"}"""))
        assertTrue(active("""{"vip_is_permanent":true}"""))
        assertFalse(isVipActive(false, now, now))
        // no VIP claims, a quoted flag or an unreadable expiry: not evidence either way
        assertFalse(claims("""{"sub":"x"}""").reliableForMembership)
        assertEquals(false, claims("""{"vip_is_permanent":"true"}""").isPermanent)
        assertFalse(claims("""{"vip_is_permanent":false,"vip_expires_at":"soon"}""").reliableForMembership)
    }
}
