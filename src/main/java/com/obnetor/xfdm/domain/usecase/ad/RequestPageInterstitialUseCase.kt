/*
 * Checks whether a page interstitial may be shown and, if so, passes it to the placement writer.
 * It rejects malformed requests, reads the current preferences and schedule once, builds an access
 * state with the caller's privacy and audience values, and lets the eligibility checker decide;
 * only an Eligible result reaches the writer.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.model.ad.AdDelivery
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.AdPlacementWriter
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import dravovex.AdAccessState
import dravovex.AdAudience
import dravovex.AdEligibility
import dravovex.AdShowResult
import java.time.Clock
import kotlinx.coroutines.flow.first

class RequestPageInterstitialUseCase(
    private val runtimeConfigRepository: UserPreferenceRepository,
    private val entitlementRepository: SyncScheduleRepository,
    private val requester: AdPlacementWriter,
    private val policy: AdEligibilityChecker,
    private val clock: Clock,
) {
    suspend operator fun invoke(
        placementCode: AdPlacementCode,
        pageInstanceId: String,
        privacyPolicyAccepted: Boolean,
        adAudience: AdAudience,
    ): AdShowResult {
        // Only SDK interstitial placements with a non-blank page id pass; a page id of only spaces
        // fails here, before any repository is read.
        if (placementCode.delivery != AdDelivery.SdkInterstitial || pageInstanceId.isBlank()) {
            return AdShowResult.ShowFailed(AdFailureCategory.InvalidRequest)
        }
        // first() takes one current value from each stream, suspending until that stream emits.
        val runtimeConfig = runtimeConfigRepository.observePreferences().first()
        val lease = entitlementRepository.observeSchedule().first()
        val state = AdAccessState(
            privacyPolicyAccepted = privacyPolicyAccepted,
            runtimeConfig = runtimeConfig,
            lease = lease,
            evaluatedAt = clock.instant(),
            adAudience = adAudience,
        )
        val eligibility = policy.check(placementCode, state)
        // Any result other than Eligible is cast to Blocked so that its reason can be returned.
        if (eligibility !is AdEligibility.Eligible) {
            return AdShowResult.ShowIneligible(
                (eligibility as AdEligibility.Blocked).reason,
            )
        }
        return requester.saveAdPlacement(placementCode, pageInstanceId)
    }
}
