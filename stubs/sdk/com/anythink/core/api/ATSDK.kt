// Stand-in for the Taku/TopOn (AnyThink) ad SDK's ATSDK, which no registry serves. Only the members the app
// calls: it records the start-up settings; the auto ads (interstitial/ATInterstitialAutoAd, rewardvideo/
// ATRewardVideoAutoAd) serve placements only after init and start.
package com.anythink.core.api

import android.content.Context

object ATSDK {
    @Volatile
    internal var started = false
        private set

    @Volatile
    private var personalizedAdStatus = 0

    @Volatile
    private var networkLogDebug = false

    fun init(context: Context, appId: String, appKey: String) {
        require(appId.isNotBlank() && appKey.isNotBlank()) { "app id and key are required" }
    }

    fun start() {
        started = true
    }

    fun setNetworkLogDebug(debug: Boolean) {
        networkLogDebug = debug
    }

    /** 1 allows personalised ads, 2 does not; 0 until the app sets it. */
    fun setPersonalizedAdStatus(status: Int) {
        personalizedAdStatus = status
    }

    fun getPersonalizedAdStatus(): Int = personalizedAdStatus
}
