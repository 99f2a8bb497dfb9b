package dravovex

import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

/**
 * Outcome of presenting a rewarded ad; ClosedWithoutReward and RewardRejected are separate ways of
 * ending without a reward.
 */
sealed interface AdPresentationResult {
    /**
     * Both transactionId and lease may be null; lease defaults to null when omitted.
     */
    data class Rewarded(
        val transactionId: String?,
        val lease: AdFreeLease? = null
    ) : AdPresentationResult
    data object ClosedWithoutReward : AdPresentationResult
    data class Blocked(val reason: AdPresentationBlockReason) : AdPresentationResult
    data object ActivityUnavailable : AdPresentationResult
    data object InventoryUnavailable : AdPresentationResult
    data object TimedOut : AdPresentationResult
    data object AlreadyShowing : AdPresentationResult
    data class Ineligible(val reason: AdEligibilityBlockReason) : AdPresentationResult
    data object RewardRejected : AdPresentationResult
    data class Failed(val category: AdFailureCategory) : AdPresentationResult
}
