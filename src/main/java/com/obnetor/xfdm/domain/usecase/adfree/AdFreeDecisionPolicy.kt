/*
 * Turns an account identity, a stored entitlement and clock readings into an ad-free state, and
 * tells the caller how long to wait before deciding again. Signed-in accounts go through permit
 * checks and the first-sync deadline, account-less use counts only grants, and subscriptions are
 * judged against a trusted time from the injected ClockResolver. nextRecheckDelay and
 * resolveAnchorTime call the same resolver, so a caller can decide, record the resolved time, then
 * schedule its next pass.
 */
package com.obnetor.xfdm.domain.usecase.adfree

import adfree.AccountIdentity
import adfree.AdFreeEntitlement
import adfree.AdFreeEntitlementState
import adfree.AdFreePermit
import adfree.AdFreeState
import adfree.ClockReadings
import adfree.Resolution

/**
 * Decides the ad-free state from stored state and clock readings; it performs no I/O.
 */
public class AdFreeDecisionPolicy internal constructor(
    private val timePolicy: ClockResolver,
) {

    public fun decideAccount(
        account: AccountIdentity,
        entitlement: AdFreeEntitlement?,
        readings: ClockReadings,
        credentialUnavailable: Boolean,
        awaitingFirstSync: Boolean,
        firstSyncStartedElapsedMillis: Long?,
    ): AdFreeState = when (account) {
        AccountIdentity.SignedOut -> AdFreeState.Free
        // Without an account, only a grant that resolves to Guest counts; see decideWithoutGrant.
        AccountIdentity.NoAccount -> decideWithoutGrant(entitlement, readings, credentialUnavailable)
        is AccountIdentity.SignedInAccount ->
            decideSignedIn(
                accountId = account.accountId,
                entitlement = entitlement,
                readings = readings,
                credentialUnavailable = credentialUnavailable,
                awaitingFirstSync = awaitingFirstSync,
                firstSyncStartedElapsedMillis = firstSyncStartedElapsedMillis,
            )
    }

    /**
     * Unpacks the stored state field by field so that callers holding an AdFreeEntitlementState
     * get exactly the decideAccount result.
     */
    public fun decideEntitlement(
        state: AdFreeEntitlementState,
        readings: ClockReadings,
    ): AdFreeState = decideAccount(
        account = state.account,
        entitlement = state.entitlement,
        readings = readings,
        credentialUnavailable = state.credentialUnavailable,
        awaitingFirstSync = state.awaitingFirstSync,
        firstSyncStartedElapsedMillis = state.firstSyncStartedElapsedMillis,
    )

    private fun decideSignedIn(
        accountId: String,
        entitlement: AdFreeEntitlement?,
        readings: ClockReadings,
        credentialUnavailable: Boolean,
        awaitingFirstSync: Boolean,
        firstSyncStartedElapsedMillis: Long?,
    ): AdFreeState {
        // A missing credential outranks any stored permit, so even a stored grant gives Unresolved
        // here.
        if (credentialUnavailable) return AdFreeState.Unresolved
        return when (val permit = entitlement?.permit) {
            // No permit yet, so the answer depends on how long the first sync has been running.
            null -> decideByElapsed(awaitingFirstSync, firstSyncStartedElapsedMillis, readings.elapsedRealtimeMillis)
            else -> when {
                // A permit issued for a different account is treated as Free, whatever it grants.
                permit.accountId != accountId -> AdFreeState.Free
                else -> when (permit) {
                    is AdFreePermit.Denied -> AdFreeState.Free
                    is AdFreePermit.Granted -> decideFromGrant(permit, entitlement, readings)
                }
            }
        }
    }

    private fun decideByElapsed(
        awaitingFirstSync: Boolean,
        firstSyncStartedElapsedMillis: Long?,
        nowElapsedMillis: Long,
    ): AdFreeState {
        // Not waiting on a first sync and holding no permit means nothing was granted.
        if (!awaitingFirstSync) return AdFreeState.Free
        val startedAt = firstSyncStartedElapsedMillis ?: return AdFreeState.Unresolved
        // Example: started at 100000 ms elapsed and now at 112000 gives 12000, below the 15000
        // deadline, so Unresolved; at 115000 it becomes Free. A missing start time stays
        // Unresolved while awaiting.
        return if (nowElapsedMillis - startedAt >= FirstSyncElapsedDeadlineMillis) {
            AdFreeState.Free
        } else {
            AdFreeState.Unresolved
        }
    }

    /**
     * Permanent grants need no time check; subscriptions are judged against trusted time.
     */
    private fun decideFromGrant(
        granted: AdFreePermit.Granted,
        entitlement: AdFreeEntitlement?,
        readings: ClockReadings,
    ): AdFreeState = when (val kind = granted.kind) {
        is AdFreePermit.Granted.Kind.Permanent -> AdFreeState.Guest
        is AdFreePermit.Granted.Kind.Subscription -> decideFromRecheck(kind, entitlement, readings)
    }

    private fun decideWithoutGrant(
        entitlement: AdFreeEntitlement?,
        readings: ClockReadings,
        credentialUnavailable: Boolean,
    ): AdFreeState {
        if (credentialUnavailable) return AdFreeState.Unresolved
        val granted = entitlement?.permit as? AdFreePermit.Granted ?: return AdFreeState.Unresolved
        val state = decideFromGrant(granted, entitlement, readings)
        // Free from an expired subscription and ClockUncertain are both reported as Unresolved,
        // since there is no account to fall back on.
        return if (state == AdFreeState.Guest) AdFreeState.Guest else AdFreeState.Unresolved
    }

    private fun decideFromRecheck(
        subscription: AdFreePermit.Granted.Kind.Subscription,
        entitlement: AdFreeEntitlement?,
        readings: ClockReadings,
    ): AdFreeState {
        val validUntil = subscription.validUntilEpochSeconds
        val highestTrusted = entitlement?.highestTrustedEpochSeconds
        // A recorded trusted time at or past validUntil ends the subscription without consulting
        // the anchor; e.g. recorded 2000 against validUntil 1500 gives Free.
        if (highestTrusted != null && highestTrusted >= validUntil) {
            return AdFreeState.Free
        }
        // A missing anchor or a NoCooldown resolution leaves no trusted time, so ClockUncertain.
        // Example: resolved 1400 against validUntil 1500 is Guest; 1500 is Free.
        return when (val resolved = entitlement?.anchor?.let { timePolicy.resolveAgainstAnchor(it, readings) }) {
            is Resolution.Cooldown -> if (resolved.epochSeconds < validUntil) {
                AdFreeState.Guest
            } else {
                AdFreeState.Free
            }
            else -> AdFreeState.ClockUncertain
        }
    }

    /**
     * Bounded delay until the next clock recheck, or `null` when no recheck is wanted.
     */
    public fun nextRecheckDelay(
        state: AdFreeEntitlementState,
        decision: AdFreeState,
        readings: ClockReadings,
        maxWaitMillis: Long,
    ): Long? {
        require(maxWaitMillis > 0L) { "Max recheck wait must be positive" }
        // An uncertain clock is retried at the longest allowed wait.
        if (decision == AdFreeState.ClockUncertain) return maxWaitMillis
        if (decision == AdFreeState.Guest) {
            val entitlement = state.entitlement ?: return maxWaitMillis
            // Non-grant permits and permanent grants never need a time recheck.
            val granted = entitlement.permit as? AdFreePermit.Granted ?: return null
            val subscription = granted.kind as? AdFreePermit.Granted.Kind.Subscription ?: return null
            val anchor = entitlement.anchor ?: return maxWaitMillis
            // Waits until the subscription ends in trusted time, capped at maxWaitMillis; e.g.
            // validUntil 1500 and resolved 1490 gives 10000 ms. A result of zero or less yields
            // null, and a NoCooldown resolution falls back to the longest wait.
            return when (val resolved = timePolicy.resolveAgainstAnchor(anchor, readings)) {
                is Resolution.Cooldown ->
                    ((subscription.validUntilEpochSeconds - resolved.epochSeconds) * 1_000L).takeIf { it > 0L }?.let {
                        minOf(it, maxWaitMillis)
                    }
                else -> maxWaitMillis
            }
        }
        if (decision == AdFreeState.Unresolved) {
            // Unresolved only rechecks while the first sync is pending.
            return fallbackRecheckDelay(state, readings)
        }
        return null
    }

    private fun fallbackRecheckDelay(
        state: AdFreeEntitlementState,
        readings: ClockReadings,
    ): Long? {
        // Without a start time it waits the full deadline; otherwise the remainder, e.g. started
        // at 100000 and now 106000 leaves 9000 ms. Once the deadline has passed it returns null.
        if (!state.awaitingFirstSync) return null
        val startedAt = state.firstSyncStartedElapsedMillis ?: return FirstSyncElapsedDeadlineMillis
        val remaining = FirstSyncElapsedDeadlineMillis - (readings.elapsedRealtimeMillis - startedAt)
        return remaining.takeIf { it > 0L }
    }

    /**
     * Trusted epoch seconds resolved from the stored anchor, or `null` when none can be resolved.
     */
    public fun resolveAnchorTime(
        state: AdFreeEntitlementState,
        readings: ClockReadings,
    ): Long? {
        // Only a Cooldown resolution yields a time; a missing entitlement, a missing anchor or
        // NoCooldown give null.
        val entitlement = state.entitlement ?: return null
        val anchor = entitlement.anchor ?: return null
        return when (val resolution = timePolicy.resolveAgainstAnchor(anchor, readings)) {
            is Resolution.Cooldown -> resolution.epochSeconds
            Resolution.NoCooldown -> null
        }
    }

    companion object {
        /**
         * Fifteen seconds of elapsed realtime after the first sync starts, after which a signed-in
         * account with no permit is treated as Free.
         */
        private const val FirstSyncElapsedDeadlineMillis = 15L * 1_000L
    }
}
