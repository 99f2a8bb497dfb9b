/*
 * The result of checking a permit is either the permit itself or a rejection reason, never both.
 */
package adfree

import com.obnetor.xfdm.domain.model.adfree.AdFreePermitRejection

sealed interface AdFreePermitDecision {
  data class Verified(val permit: AdFreePermit) : AdFreePermitDecision

  data class Rejected(val reason: AdFreePermitRejection) : AdFreePermitDecision
}
