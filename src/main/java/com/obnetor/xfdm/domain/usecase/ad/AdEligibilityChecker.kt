/*
 * Decides whether an ad placement may be shown, from privacy consent, runtime configuration, any
 * ad-free lease and the audience's ad-free state. It returns the first blocking reason found, or
 * Eligible.
 */
package com.obnetor.xfdm.domain.usecase.ad

import adfree.AdFreeState
import dravovex.AdAccessState
import dravovex.AdEligibility
import com.obnetor.xfdm.domain.model.ad.AdDelivery
import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode

class AdEligibilityChecker {
    /**
     * Branches are tested in order, so only one reason comes back even when several apply: an SDK
     * placement with privacy unaccepted and ads disabled reports PrivacyNotAccepted.
     */
    fun check(placement: AdPlacementCode, access: AdAccessState): AdEligibility = when {
        placement.isSdkPlacement && !access.privacyPolicyAccepted -> {
            AdEligibility.Blocked(AdEligibilityBlockReason.PrivacyNotAccepted)
        }
        placement.isSdkPlacement && !access.runtimeConfig.adsEnabled -> {
            AdEligibility.Blocked(AdEligibilityBlockReason.RuntimeDisabled)
        }
        // A placement missing from the runtime config counts as disabled, because a null lookup
        // fails the != true test.
        placement.isSdkPlacement &&
            access.runtimeConfig.getPlacement(placement)?.enabled != true -> {
            AdEligibility.Blocked(AdEligibilityBlockReason.PlacementDisabled)
        }
        placement.blockedByAdFreeLease &&
            access.lease?.isActiveAt(access.evaluatedAt) == true -> {
            AdEligibility.Blocked(AdEligibilityBlockReason.ActiveAdFreeLease)
        }
        // Rewarded SDK placements skip the audience check; any other delivery is Eligible only
        // when the decision is Free.
        placement.delivery != AdDelivery.SdkRewarded -> when (access.adAudience.decision) {
            AdFreeState.Guest -> AdEligibility.Blocked(AdEligibilityBlockReason.AdFreePermit)
            AdFreeState.Unresolved -> AdEligibility.Blocked(AdEligibilityBlockReason.AdFreeStateUnresolved)
            AdFreeState.ClockUncertain -> AdEligibility.Blocked(AdEligibilityBlockReason.AdFreeClockUncertain)
            AdFreeState.Free -> AdEligibility.Eligible
        }
        else -> AdEligibility.Eligible
    }
}
