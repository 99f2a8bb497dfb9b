/*
 * Rewarded ad outcomes; besides load, show, suppression, close and categorized failure, Rewarded
 * carries the SDK's reward verification.
 */
package com.obnetor.xfdm.core.ad

sealed interface RewardedState {
    data object Loaded : RewardedState
    data object ShowStarted : RewardedState
    data object PresentationSuppressed : RewardedState
    data class Rewarded(
        val verification: SdkRewardVerification,
    ) : RewardedState

    data object Closed : RewardedState
    data class Failed(val category: AdSdkFailureCategory) : RewardedState
}
