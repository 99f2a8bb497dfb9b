/*
 * Applies frequency limits to a placement from its stored show history, in a fixed order: clock
 * rollback, session cap, global interstitial cooldown, placement cooldown, global daily cap,
 * placement daily cap. The first limit hit returns Blocked with its reason, and Allowed comes back
 * only when every check passes. Counters from another session or another day are read as zero
 * rather than cleared.
 */
package com.obnetor.xfdm.domain.usecase.ad

import dravovex.AdFrequency
import dravovex.AdFrequencyState
import dravovex.AdFullscreenPolicy
import dravovex.AdPlacementRuntimeConfig
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.Instant
import java.time.LocalDate

class AdFrequencyPolicy {
    fun evaluateFrequency(
        placement: AdPlacementCode,
        placementConfig: AdPlacementRuntimeConfig,
        fullscreenPolicy: AdFullscreenPolicy,
        state: AdFrequencyState,
        sessionId: String,
        now: Instant,
        today: LocalDate,
    ): AdFrequency {
        // This is the latest show of any placement and is used only for the rollback test; the
        // global cooldown uses the filtered maximum below.
        val lastFullscreenShownAt = state.lastShownAt.values.maxOrNull()
        val lastGlobalInterstitialShownAt = state.lastShownAt
            .filterKeys { it.participatesInGlobalInterstitialCooldown }
            .values
            .maxOrNull()
        // A stored day after today, or a last show after now, means the clock went backwards, so
        // nothing is allowed until time catches up.
        val hasClockRollback = state.dailyDate?.isAfter(today) == true ||
            lastFullscreenShownAt?.isAfter(now) == true
        if (hasClockRollback) {
            return AdFrequency.Blocked(AdFrequencyBlockReason.ClockRollbackDetected)
        }

        val sessionCount = if (state.sessionId == sessionId) {
            state.sessionShownCounts[placement] ?: 0
        } else {
            0
        }
        if (placement.usesProcessSessionCap && sessionCount >= placementConfig.sessionCap) {
            return AdFrequency.Blocked(AdFrequencyBlockReason.SessionCapReached)
        }
        if (placement.participatesInGlobalInterstitialCooldown &&
            lastGlobalInterstitialShownAt != null &&
            now.isBefore(lastGlobalInterstitialShownAt.plus(fullscreenPolicy.globalCooldown))
        ) {
            return AdFrequency.Blocked(AdFrequencyBlockReason.GlobalCooldownActive)
        }
        // With a 10-minute cooldown and a last show at 12:00, this blocks until 12:10; a placement
        // never shown gives null and passes.
        val placementCooldownEnds = state.lastShownAt[placement]?.plus(placementConfig.cooldown)
        if (placementCooldownEnds?.isAfter(now) == true) {
            return AdFrequency.Blocked(AdFrequencyBlockReason.PlacementCooldownActive)
        }

        val globalDailyCount = if (state.dailyDate == today) state.dailyCount else 0
        if (globalDailyCount >= fullscreenPolicy.dailyCap) {
            return AdFrequency.Blocked(AdFrequencyBlockReason.DailyCapReached)
        }
        val placementDailyCount = if (state.dailyDate == today) {
            state.placementDailyCounts[placement] ?: 0
        } else {
            0
        }
        val placementDailyCap = placementConfig.dailyCap
        // A null placement daily cap means no per-placement limit, but the global daily cap above
        // still applies.
        if (placementDailyCap != null && placementDailyCount >= placementDailyCap) {
            return AdFrequency.Blocked(AdFrequencyBlockReason.PlacementDailyCapReached)
        }

        return AdFrequency.Allowed
    }
}
