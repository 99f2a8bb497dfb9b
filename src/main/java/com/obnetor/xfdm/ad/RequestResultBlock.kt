/*
 * Decides whether an interstitial may be shown for a page and placement, shows it and records the
 * show. run checks, in order, runtime access, the current activity, presentation blocks, whether
 * the page is current and placement blocks. It then reads the stored placement history and
 * evaluates the frequency policy against it. Each failed check returns a specific AdShowResult
 * before any ad work starts. After the show, recordShow inserts a history row whenever the
 * presentation started, whether the request succeeded, timed out or threw.
 */
package com.obnetor.xfdm.ad

import dravovex.AdFrequency
import dravovex.AdShowResult
import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull

internal class RequestResultBlock(
    private val coordinator: AdCoordinator,
    private val pageInstanceId: String,
    private val placement: AdPlacementCode,
    private val correlationId: String,
) {
    suspend fun run(): AdShowResult {
        try {
            // Any failure to refresh access other than cancellation is reported as the runtime
            // being disabled instead of being thrown.
            coordinator.refreshRuntimeAccess()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return AdShowResult.ShowIneligible(AdEligibilityBlockReason.RuntimeDisabled)
        }
        val activity = coordinator.currentActivity()
            ?: return AdShowResult.ShowActivityUnavailable
        coordinator.presentationBlockReason()?.let { return AdShowResult.ShowBlocked(it) }
        if (!coordinator.isPageCurrent(pageInstanceId)) return AdShowResult.ShowPageExpired
        coordinator.checkPlacementBlock(placement)?.let { return it }

        // The history is read only after the delete for the current session id, and a failure in
        // either call ends the request as ShowFailed(Unknown).
        val history = try {
            coordinator.adPlacementDao.deletePlacement(coordinator.sessionId())
            coordinator.adPlacementDao.getPlacements()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return AdShowResult.ShowFailed(AdFailureCategory.Unknown)
        }
        val now = coordinator.clock.instant()
        // A placement missing from the runtime config counts as disabled.
        val placementPolicy = coordinator.runtimeConfig().getPlacement(placement)
            ?: return AdShowResult.ShowIneligible(AdEligibilityBlockReason.PlacementDisabled)
        // now and today both come from coordinator.clock, so a fixed clock fixes both.
        val frequency = coordinator.frequencyPolicy().evaluateFrequency(
            placement = placement,
            placementConfig = placementPolicy,
            fullscreenPolicy = coordinator.runtimeConfig().fullscreenPolicy,
            state = history,
            sessionId = coordinator.sessionId(),
            now = now,
            today = LocalDate.now(coordinator.clock),
        )
        if (frequency is AdFrequency.Blocked) return AdShowResult.ShowFrequencyLimited(frequency.reason)
        coordinator.checkShowBlock(placement)?.let { return it }

        // awaitInterstitial receives this flag, and it is read afterwards to decide whether a show
        // slot was used.
        val showStarted = AtomicBoolean(false)
        val result = try {
            // The whole interstitial wait runs under the show timeout of at least 1 ms; on expiry
            // result is null and becomes ShowTimedOut.
            withTimeoutOrNull(coordinator.showTimeoutMs().coerceAtLeast(1)) {
                coordinator.awaitInterstitial(
                    activity = activity,
                    placement = placement,
                    pageInstanceId = pageInstanceId,
                    correlationId = correlationId,
                    showStarted = showStarted,
                )
            }
        } catch (cause: Throwable) {
            if (showStarted.get()) {
                // A started presentation consumes a frequency slot even when the request fails.
                try {
                    recordShow()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Recording failures are ignored; the original failure is rethrown.
                }
            }
            throw cause
        }
        val showResult = result ?: AdShowResult.ShowTimedOut
        if (showStarted.get()) {
            try {
                recordShow()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // If recording fails, the show result is still returned, so the caller sees the ad
                // outcome.
                return showResult
            }
        }
        return showResult
    }

    /**
     * Stamps the row with the session id, the current instant and the clock's local date.
     */
    private suspend fun recordShow() {
        coordinator.adPlacementDao.insertPlacement(
            placement = placement,
            session = coordinator.sessionId(),
            instant = coordinator.clock.instant(),
            localDate = LocalDate.now(coordinator.clock),
        )
    }
}
