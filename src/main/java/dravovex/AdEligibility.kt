/*
 * Either Eligible, or Blocked with a reason; sealed, so matches are exhaustive.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason

sealed interface AdEligibility {
    data object Eligible : AdEligibility
    data class Blocked(val reason: AdEligibilityBlockReason) : AdEligibility
}
