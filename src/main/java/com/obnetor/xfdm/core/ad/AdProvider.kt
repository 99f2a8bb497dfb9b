package com.obnetor.xfdm.core.ad

import android.app.Activity

/**
 * Suspending ad SDK operations: consent and start-up, rewarded preparation, and the interstitial
 * and rewarded presentations, whose progress arrives through onEvent.
 */
interface AdProvider {
    /** Prepares the rewarded ad of the request's placement for this Activity. */
    suspend fun initialize(activity: Activity, request: SdkRewardedRequest): InventoryState

    suspend fun applyConsent(consent: AdSdkConsent): AdSdkInitResult

    suspend fun showAd(
        activity: Activity,
        request: SdkInterstitialRequest,
        shouldPresent: () -> Boolean,
        onEvent: (InterstitialState) -> Unit,
    )

    suspend fun loadAd(
        activity: Activity,
        request: SdkRewardedRequest,
        shouldPresent: () -> Boolean,
        onEvent: (RewardedState) -> Unit,
    )
}
