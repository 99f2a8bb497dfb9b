/*
 * Checks the ad rules with no backend involved. Frequency caps run against hand-built frequency
 * states at a fixed instant. The ad-free lease runs against a movable clock and the app's
 * preferences store. Placement codes are checked against the vendor config. Each check feeds
 * chosen inputs straight to the real policy or repository and asserts the outcome at the edges of
 * each window.
 */
package com.obnetor.xfdm.feature.ad

import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.ad.TakuVendorConfig
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.data.local.ad.DataStoreAdFreeEntitlementLocalDataSource
import com.obnetor.xfdm.data.local.ad.StoredAdFreeLease
import com.obnetor.xfdm.data.repository.ad.AdFreeEntitlementLogger
import com.obnetor.xfdm.data.repository.ad.AdFreeEntitlementRepositoryImpl
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.usecase.ad.AdFrequencyPolicy
import dravovex.AdFrequency
import dravovex.AdFrequencyState
import dravovex.AdFullscreenPolicy
import dravovex.AdPlacementRuntimeConfig
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdRulesTest {
    /**
     * A fixed instant, so every cooldown and day boundary below is exact.
     */
    private val now = Instant.parse("2026-12-16T12:00:00Z")
    private val today = LocalDate.ofInstant(now, ZoneOffset.UTC)

    @Test
    fun frequencyCapWindows() {
        // The assertions read these as a 300-second placement cooldown, a session cap of 2 and a
        // daily cap of 3 for this placement.
        val home = AdPlacementRuntimeConfig(true, null, Duration.ofSeconds(8), Duration.ofSeconds(300), 2, 3)
        // A 180-second cooldown shared by all interstitials, and 6 interstitials per day in total.
        val policy = AdFullscreenPolicy(Duration.ofSeconds(180), 6)
        fun check(state: AdFrequencyState, at: Instant = now, day: LocalDate = today, placement: AdPlacementCode = AdPlacementCode.HomeInterstitial) =
            AdFrequencyPolicy().evaluateFrequency(placement, home, policy, state, "s1", at, day)
        // Builds a state whose session count, total daily count and per-placement daily count all
        // equal count, with the last show ago seconds before now. A negative ago puts that show in
        // the future.
        fun shown(ago: Long, placement: AdPlacementCode = AdPlacementCode.HomeInterstitial, count: Int = 1, session: String = "s1", day: LocalDate = today) =
            AdFrequencyState(session, mapOf(placement to count), mapOf(placement to now.minusSeconds(ago)), day, count, mapOf(placement to count))
        val empty = AdFrequencyState(null, emptyMap(), emptyMap(), null, 0, emptyMap())

        assertEquals(AdFrequency.Allowed, check(empty))
        // the global interstitial cooldown (180 s) is shared by all interstitials; the placement's own (300 s) follows
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.GlobalCooldownActive), check(shown(179, AdPlacementCode.SearchInterstitial)))
        // At exactly 180 seconds the global cooldown has ended, so the boundary is inclusive.
        assertEquals(AdFrequency.Allowed, check(shown(180, AdPlacementCode.SearchInterstitial)))
        // The same placement at 299 seconds is past the global window but still inside its own
        // 300-second one.
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.PlacementCooldownActive), check(shown(299)))
        assertEquals(AdFrequency.Allowed, check(shown(300)))
        // session cap counts only this session; daily caps only today
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.SessionCapReached), check(shown(3_600, count = 2)))
        // Counts from another session dated yesterday count for nothing.
        assertEquals(AdFrequency.Allowed, check(shown(3_600, count = 2, session = "s0", day = today.minusDays(1))))
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.PlacementDailyCapReached), check(shown(3_600, count = 3, session = "s0")))
        // Six shows exceed both the placement's daily cap of 3 and the total of 6. The reason
        // given is the total cap, so that check comes first.
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.DailyCapReached), check(shown(3_600, count = 6, session = "s0")))
        // a clock set back trusts nothing
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.ClockRollbackDetected), check(shown(-60)))
        // A stored daily date after today is read as the clock going back, even with nothing
        // shown.
        assertEquals(AdFrequency.Blocked(AdFrequencyBlockReason.ClockRollbackDetected), check(empty.copy(dailyDate = today.plusDays(1))))
    }

    @Test
    fun adFreeLeaseExpiry() {
        var clock = now
        val store = DataStoreAdFreeEntitlementLocalDataSource(DataStoreProvider.getDataStore(ApplicationProvider.getApplicationContext()))
        val leases = AdFreeEntitlementRepositoryImpl(store, { clock }, AdFreeEntitlementLogger)
        runBlocking {
            // rewards outside one to twenty-four hours are refused
            assertTrue(runCatching { leases.schedule(Duration.ofMinutes(30)) }.isFailure)
            assertTrue(runCatching { leases.schedule(Duration.ofHours(25)) }.isFailure)
            val lease = leases.schedule(Duration.ofHours(2))
            // a second reward while active neither extends nor stacks
            clock = now.plusSeconds(3_600)
            // One hour into a 2-hour lease, a second reward returns the same lease, with the same
            // expiry.
            assertEquals(lease, leases.schedule(Duration.ofHours(2)))
            assertEquals(lease, leases.observeSchedule().first())
            // the expiry instant itself is expired, and the stored lease is cleared
            clock = lease.expiresAt
            assertNull(leases.observeSchedule().first())
            assertNull(store.getAllAds())
            // a grant dated beyond the five-minute tolerance means the clock went back
            clock = now
            // With the grant instant 301 seconds after now, past the 300-second tolerance, the
            // lease is ignored.
            store.insertAd(StoredAdFreeLease(now.plusSeconds(301), now.plusSeconds(3_600), "LocalReward"))
            assertNull(leases.observeSchedule().first())
            // At 299 seconds the grant is inside the tolerance and the lease is used.
            store.insertAd(StoredAdFreeLease(now.plusSeconds(299), now.plusSeconds(3_600), "LocalReward"))
            assertEquals(now.plusSeconds(3_600), leases.observeSchedule().first()?.expiresAt)
        }
    }

    @Test
    fun placementResolution() {
        // The default vendor config maps placement wire values to SDK placement ids.
        val vendor = TakuVendorConfig.createDefault()
        AdPlacementCode.entries.forEach { code ->
            assertEquals(code, AdPlacementCode.fromKey(code.wireValue))
            // every SDK placement has an SDK placement id; operational materials have none
            assertEquals(code.isSdkPlacement, runCatching { vendor.resolvePlacementId(code.wireValue) }.isSuccess)
        }
        // An unknown key gives null rather than an error.
        assertNull(AdPlacementCode.fromKey("home_carousel"))
        // The rewarded ad-free placement is the only SDK placement that an active lease does not
        // block.
        assertEquals(listOf(AdPlacementCode.PlayerRewardedAdFree),
            AdPlacementCode.entries.filter { it.isSdkPlacement && !it.blockedByAdFreeLease })
        assertEquals(setOf(AdPlacementCode.ProfileBanner, AdPlacementCode.SearchBanner),
            AdPlacementCode.entries.filter { !it.isSdkPlacement && !it.blockedByAdFreeLease }.toSet())
    }
}
