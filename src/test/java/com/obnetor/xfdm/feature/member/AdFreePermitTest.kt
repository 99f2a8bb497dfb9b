package com.obnetor.xfdm.feature.member

import adfree.AccountIdentity
import adfree.AdFreeEntitlement
import adfree.AdFreeEntitlementState
import adfree.AdFreePermit
import adfree.AdFreePermitDecision
import adfree.AdFreeState
import adfree.ClockReadings
import adfree.TrustedTimeAnchor
import com.obnetor.xfdm.core.security.NativeAdFreePermitVerifier
import com.obnetor.xfdm.domain.model.adfree.AdFreePermitRejection
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdFreePermitTest {
    private val policy = AdFreeDecisionPolicy(ClockResolver())

    @Test
    fun subscriptionPermitExpiresAgainstTrustedTimeNotTheWallClock() {
        val permit = AdFreePermit.Granted(DEMO, DEMO, 1, NOW, NOW + 600, DEMO, "k1", AdFreePermit.Granted.Kind.Subscription(NOW + 3_600))
        val anchored = AdFreeEntitlement(permit, TrustedTimeAnchor(NOW, 10_000, NOW, "7"), null)
        fun decide(entitlement: AdFreeEntitlement, readings: ClockReadings) =
            policy.decideEntitlement(AdFreeEntitlementState(AccountIdentity.SignedInAccount(DEMO), entitlement), readings)

        // same boot: elapsed realtime counts, a wall clock set back changes nothing
        assertEquals(AdFreeState.Guest, decide(anchored, ClockReadings(10_000 + 1_800_000, NOW - 86_400, "7")))
        assertEquals(AdFreeState.Free, decide(anchored, ClockReadings(10_000 + 3_600_000, NOW - 86_400, "7")))
        // after a reboot the wall clock is trusted only within bounds
        assertEquals(AdFreeState.Guest, decide(anchored, ClockReadings(5_000, NOW + 1_800, "8")))
        assertEquals(AdFreeState.ClockUncertain, decide(anchored, ClockReadings(5_000, NOW - 3_600, "8")))
        // a trusted time once seen past expiry keeps the grant expired; without an anchor nothing is trusted
        assertEquals(AdFreeState.Free, decide(anchored.copy(highestTrustedEpochSeconds = NOW + 3_600), ClockReadings(10_000, NOW, "7")))
        assertEquals(AdFreeState.ClockUncertain, decide(anchored.copy(anchor = null), ClockReadings(10_000, NOW, "7")))
        // a permit for another account grants nothing
        assertEquals(AdFreeState.Free, decide(anchored.copy(permit = permit.copy(accountId = MIKA)), ClockReadings(10_000, NOW, "7")))
        // without the native library any permit text the server might send is refused
        assertEquals(AdFreePermitDecision.Rejected(AdFreePermitRejection.Unavailable),
            NativeAdFreePermitVerifier().resolveUrl("1|grant|permanent", DEMO, DEMO))
    }

    private companion object {
        const val DEMO = "11111111-1111-4111-8111-111111111111"
        const val MIKA = "22222222-2222-4222-8222-222222222222"
        const val NOW = 1_800_000_000L
    }
}
