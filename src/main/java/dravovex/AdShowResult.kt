package dravovex

import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

/**
 * Outcome of one show attempt. Unlike AdPresentationResult it carries no reward outcome, and
 * AdTimeoutPolicy only gives a timeout for InventoryUnavailable.
 */
sealed interface AdShowResult {
    data object Shown : AdShowResult
    data class Blocked(val reason: AdPresentationBlockReason) : AdShowResult
    data object ActivityUnavailable : AdShowResult
    data object InventoryUnavailable : AdShowResult
    data object TimedOut : AdShowResult
    data object PageExpired : AdShowResult
    data object AlreadyShowing : AdShowResult
    data class Ineligible(val reason: AdEligibilityBlockReason) : AdShowResult
    data class FrequencyLimited(val reason: AdFrequencyBlockReason) : AdShowResult
    data class Failed(val category: AdFailureCategory) : AdShowResult
}
