/*
 * Runs the playback rewarded ad-free flow in this order: read the runtime config and current
 * lease, check eligibility, validate the reward duration, request the ad, then store a lease only
 * on a rewarded result.
 */
package com.obnetor.xfdm.domain.usecase.ad

import dravovex.AdAccessState
import dravovex.AdAudience
import dravovex.AdEligibility
import dravovex.AdPresentationResult
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.AdPlacementCacheRepository
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import java.time.Clock
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first

/** Requests an ad and persists one non-extendable lease only after reward. */
class WatchPlaybackRewardedAdUseCase(
    private val runtimeConfigRepository: UserPreferenceRepository,
    private val entitlementRepository: SyncScheduleRepository,
    private val requester: AdPlacementCacheRepository,
    private val policy: AdEligibilityChecker,
    private val clock: Clock,
) {
    suspend operator fun invoke(privacyPolicyAccepted: Boolean): AdPresentationResult {
        val placement = AdPlacementCode.PlayerRewardedAdFree
        val runtimeConfig = runtimeConfigRepository.observePreferences().first()
        val lease = entitlementRepository.observeSchedule().first()
        val evaluatedAt = clock.instant()
        // The audience is the initial value, but for a rewarded placement the checker skips the
        // audience branch, so only consent, config and an active lease can block.
        when (val eligibility = policy.check(
            placement,
            AdAccessState(
                privacyPolicyAccepted = privacyPolicyAccepted,
                runtimeConfig = runtimeConfig,
                lease = lease,
                evaluatedAt = evaluatedAt,
                adAudience = AdAudience.initial(),
            ),
        )) {
            AdEligibility.Eligible -> Unit
            is AdEligibility.Blocked -> return AdPresentationResult.PresentationIneligible(eligibility.reason)
        }
        // A missing placement, a null duration, or one that is zero, negative or over 24 hours
        // fails here, before any ad is requested.
        val leaseDuration = runtimeConfig
            .getPlacement(placement)
            ?.rewardDuration
            ?.takeIf(AdLeaseDurations::isValidDuration)
            ?: return AdPresentationResult.PresentationFailed(AdFailureCategory.InvalidConfiguration)
        val result = requester.preloadAd(placement)
        // Any non-rewarded result is returned unchanged and no lease is written.
        if (result !is AdPresentationResult.PresentationRewarded) return result
        return runCatching {
            // The lease is re-read after the ad with a fresh clock reading. A lease that is still
            // active is attached as is rather than replaced, so it is never extended.
            val existingLease = entitlementRepository.observeSchedule().first()
                ?.takeIf { it.isActiveAt(clock.instant()) }
            result.copy(lease = existingLease ?: entitlementRepository.schedule(leaseDuration))
        }.getOrElse {
            // Cancellation is rethrown so it still propagates; any other failure while reading or
            // scheduling becomes EntitlementPersistence.
            if (it is CancellationException) throw it
            AdPresentationResult.PresentationFailed(AdFailureCategory.EntitlementPersistence)
        }
    }
}
