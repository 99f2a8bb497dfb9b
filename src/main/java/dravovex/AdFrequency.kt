/*
 * Either Allowed, or Blocked with a frequency block reason.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason

sealed interface AdFrequency {
    data object Allowed : AdFrequency
    data class Blocked(val reason: AdFrequencyBlockReason) : AdFrequency
}
