/*
 * Lists the outcomes of presenting an ad. Only the rewarded case carries a transaction id and an
 * optional lease. The blocked, ineligible and failed cases carry a reason or category, and the
 * other cases are objects with no data.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

sealed interface AdPresentationResult {
    /**
     * Both fields may be null, and lease defaults to null when it is not passed.
     */
    data class PresentationRewarded(
        val transactionId: String?,
        val lease: AdFreeLease? = null
    ) : AdPresentationResult
    data object PresentationClosedWithoutReward : AdPresentationResult
    data class PresentationBlocked(val reason: AdPresentationBlockReason) : AdPresentationResult
    data object PresentationActivityUnavailable : AdPresentationResult
    data object PresentationInventoryUnavailable : AdPresentationResult
    data object PresentationTimedOut : AdPresentationResult
    data object PresentationAlreadyShowing : AdPresentationResult
    data class PresentationIneligible(val reason: AdEligibilityBlockReason) : AdPresentationResult
    data object PresentationRewardRejected : AdPresentationResult
    data class PresentationFailed(val category: AdFailureCategory) : AdPresentationResult
}
