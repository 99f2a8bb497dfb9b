/*
 * Final results of a rewarded flow; VerifiedReward carries a transaction id that may be null, and
 * Failed carries a failure category.
 */
package com.obnetor.xfdm.core.ad

sealed interface RewardedAdOutcome {
    data class VerifiedReward(
        val transactionId: String?,
    ) : RewardedAdOutcome

    data object ClosedWithoutReward : RewardedAdOutcome

    data object VerificationRejected : RewardedAdOutcome

    data object PresentationSuppressed : RewardedAdOutcome

    data class Failed(
        val category: AdSdkFailureCategory,
    ) : RewardedAdOutcome
}
