/*
 * Lists the outcomes of showing an ad. Compared with the presentation results, it adds
 * page-expired and frequency-limited cases. It has no reward-related cases, only a single success
 * object with no data.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

sealed interface AdShowResult {
    data object AdShowSuccess : AdShowResult
    data class ShowBlocked(val reason: AdPresentationBlockReason) : AdShowResult
    data object ShowActivityUnavailable : AdShowResult
    /**
     * AdTimeoutPolicy returns a timeout for this case only.
     */
    data object InventoryUnavailable : AdShowResult
    data object ShowTimedOut : AdShowResult
    data object ShowPageExpired : AdShowResult
    data object AlreadyShowing : AdShowResult
    data class ShowIneligible(val reason: AdEligibilityBlockReason) : AdShowResult
    data class ShowFrequencyLimited(val reason: AdFrequencyBlockReason) : AdShowResult
    data class ShowFailed(val category: AdFailureCategory) : AdShowResult
}
