/*
 * Adapts the AnyThink SDK to AdSdkFactory. setAdConfig starts the SDK and installs auto-load
 * listeners for the configured rewarded and interstitial placements. The create methods return
 * handles that load and show through those auto-load slots. A handle whose placement is not ready
 * parks its callbacks in the matching PlacementRegistry. The shared auto-load listener then passes
 * the load result to every parked callback for that placement and empties the list. Each show
 * wraps the caller's callbacks in a new SDK event listener.
 */
package com.obnetor.xfdm.core.ad

import android.app.Activity
import android.app.Application
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitialAutoAd
import com.anythink.interstitial.api.ATInterstitialAutoEventListener
import com.anythink.interstitial.api.ATInterstitialAutoLoadListener
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener
import com.anythink.rewardvideo.api.ATRewardVideoAutoLoadListener

class AnyThinkAdSdk(private val application: Application) : AdSdkFactory {
    /**
     * Callbacks waiting for a rewarded placement to finish auto-loading, keyed by placement id;
     * RewardedAd.load fills it and the rewarded auto-load listener drains it.
     */
    private val rewardedWaiters = PlacementRegistry()
    private val interstitialWaiters = PlacementRegistry()

    override fun createInterstitialAd(
        activity: Activity,
        placementId: String,
        callbacks: AdEventListener,
    ): AdHandle = InterstitialAd(placementId, callbacks, this, activity)

    override fun createRewardedAd(
        activity: Activity,
        placementId: String,
        callbacks: AdEventListenerWithReward,
    ): AdHandle = RewardedAd(placementId, callbacks, this, activity)

    override fun setPersonalizedAdsEnabled(enabled: Boolean) {
        applyPersonalizedStatus(enabled)
    }

    /**
     * Order matters here: logging and the personalization status are set before ATSDK.init, and
     * the placement auto-loaders are installed only after init and start.
     */
    override fun setAdConfig(configuration: TakuVendorInitialization) {
        ATSDK.setNetworkLogDebug(configuration.debugEnabled)
        applyPersonalizedStatus(configuration.personalizedAdvertisingEnabled)
        ATSDK.init(application, configuration.appId, configuration.appKey)
        ATSDK.start()
        initRewardedPlacements(configuration.rewardedPlacementIds)
        initInterstitialPlacements(configuration.interstitialPlacementIds)
    }

    /**
     * 1 表示允许个性化广告，2 表示不允许。
     */
    private fun applyPersonalizedStatus(enabled: Boolean) {
        ATSDK.setPersonalizedAdStatus(
            if (enabled) 1 else 2,
        )
    }

    private fun initInterstitialPlacements(placementIds: List<String>) {
        // Blank ids are dropped and duplicates collapsed, so ["a", " ", "a", "b"] becomes ["a",
        // "b"]. If nothing remains, no auto-load listener is installed, so nothing drains waiters
        // parked for interstitial placements.
        val targets = placementIds.filter { it.isNotBlank() }.distinct()
        if (targets.isEmpty()) return
        ATInterstitialAutoAd.init(
            application,
            targets.toTypedArray(),
            object : ATInterstitialAutoLoadListener {
                override fun onInterstitialAutoLoadFail(
                    placementId: String,
                    adError: AdError,
                ) {
                    val errorInfo = adError.toAdErrorInfo(true)
                    // Each event drains every waiter for the placement at once, so a registration
                    // hears at most one load result; callbacks parked later wait for the next
                    // event. The cast holds because only InterstitialAd registers here, always
                    // with an AdEventListener.
                    interstitialWaiters.takeAll(placementId).forEach { (it as AdEventListener).onAdFailed(errorInfo) }
                }

                // When no waiter is parked, takeAll returns an empty list and the event is
                // dropped; a later load call finds the slot ready through isReady instead.
                override fun onInterstitialAutoLoaded(placementId: String) {
                    interstitialWaiters.takeAll(placementId).forEach { (it as AdEventListener).onLoaded() }
                }
            },
        )
    }

    private fun initRewardedPlacements(placementIds: List<String>) {
        // Same filtering as the interstitial path: blank ids are removed, duplicates collapsed,
        // and an empty result skips SDK setup.
        val targets = placementIds.filter { it.isNotBlank() }.distinct()
        if (targets.isEmpty()) return
        ATRewardVideoAutoAd.init(
            application,
            targets.toTypedArray(),
            object : ATRewardVideoAutoLoadListener {
                override fun onRewardVideoAutoLoadFail(
                    placementId: String,
                    adError: AdError,
                ) {
                    val errorInfo = adError.toAdErrorInfo(true)
                    // Only RewardedAd registers into rewardedWaiters, always with an
                    // AdEventListenerWithReward, which is why this cast holds.
                    rewardedWaiters.takeAll(placementId).forEach { (it as AdEventListenerWithReward).onAdFailed(errorInfo) }
                }

                override fun onRewardVideoAutoLoaded(placementId: String) {
                    rewardedWaiters.takeAll(placementId).forEach { (it as AdEventListenerWithReward).onLoaded() }
                }
            },
        )
    }

    /**
     * destroy 只注销等待中的加载回调，不调用 SDK 销毁 Auto Ad 槽位。
     */
    private class InterstitialAd(
        private val placementId: String,
        private val callbacks: AdEventListener,
        private val session: AnyThinkAdSdk,
        private val activity: Activity,
    ) : AdHandle {
        override fun destroy() {
            session.interstitialWaiters.unregister(placementId, callbacks)
        }

        /**
         * Readiness is asked of the SDK's auto-load slot on every call and is never cached.
         */
        override fun isReady(): Boolean = ATInterstitialAutoAd.isAdReady(placementId)

        /**
         * Reports onLoaded at once when the slot is ready; otherwise it parks the callbacks until
         * the auto-load listener reports on this placement.
         */
        override fun load() {
            if (isReady()) {
                callbacks.onLoaded()
                return
            }
            session.interstitialWaiters.register(placementId, callbacks)
            // Re-checks after registering, in case the ad became ready between the first check and
            // register and its load event fired before the callback was parked. onLoaded runs only
            // if unregister still found the callback, so a listener that already drained it causes
            // no second onLoaded.
            if (isReady() && session.interstitialWaiters.unregister(placementId, callbacks)) callbacks.onLoaded()
        }

        override fun show() {
            // A new event listener is made for each show, which ties that show's SDK events to
            // this handle's callbacks.
            ATInterstitialAutoAd.show(activity, placementId, InterstitialEventListener(callbacks))
        }

        /**
         * Maps interstitial show events onto AdEventListener; clicks and video start and end are
         * ignored.
         */
        private class InterstitialEventListener(private val callbacks: AdEventListener) : ATInterstitialAutoEventListener() {
            override fun onInterstitialAdClicked(atAdInfo: ATAdInfo) {}

            override fun onInterstitialAdClose(atAdInfo: ATAdInfo) {
                callbacks.onAdClosed()
            }

            override fun onInterstitialAdShow(atAdInfo: ATAdInfo) {
                callbacks.onAdClicked()
            }

            override fun onInterstitialAdVideoEnd(atAdInfo: ATAdInfo) {}

            override fun onInterstitialAdVideoError(adError: AdError) {
                // A video error during a show reaches the same onAdFailed as a load failure, but
                // it is built by toAdErrorInfo() without the argument the load listeners pass.
                callbacks.onAdFailed(adError.toAdErrorInfo())
            }

            override fun onInterstitialAdVideoStart(atAdInfo: ATAdInfo) {}
        }
    }

    /**
     * The rewarded counterpart of InterstitialAd, with the same load and destroy handling over
     * rewardedWaiters; destroy likewise only drops the parked load callbacks.
     */
    private class RewardedAd(
        private val placementId: String,
        private val callbacks: AdEventListenerWithReward,
        private val session: AnyThinkAdSdk,
        private val activity: Activity,
    ) : AdHandle {
        override fun destroy() {
            session.rewardedWaiters.unregister(placementId, callbacks)
        }

        override fun isReady(): Boolean = ATRewardVideoAutoAd.isAdReady(placementId)

        override fun load() {
            if (isReady()) {
                callbacks.onLoaded()
                return
            }
            session.rewardedWaiters.register(placementId, callbacks)
            // The same register-then-recheck step as InterstitialAd.load, with the same guard
            // against a duplicate onLoaded.
            if (isReady() && session.rewardedWaiters.unregister(placementId, callbacks)) callbacks.onLoaded()
        }

        override fun show() {
            ATRewardVideoAutoAd.show(activity, placementId, RewardedEventListener(callbacks))
        }

        private class RewardedEventListener(private val callbacks: AdEventListenerWithReward) : ATRewardVideoAutoEventListener() {
            override fun onReward(atAdInfo: ATAdInfo) {
                // Forwards every SDK reward event, with a transaction id taken from the ad info
                // and true as the second argument.
                callbacks.onAdRewarded(atAdInfo.toRewardTransactionId(), true)
            }

            override fun onRewardedVideoAdClosed(atAdInfo: ATAdInfo) {
                callbacks.onAdClosed()
            }

            override fun onRewardedVideoAdPlayClicked(atAdInfo: ATAdInfo) {}

            override fun onRewardedVideoAdPlayEnd(atAdInfo: ATAdInfo) {}

            override fun onRewardedVideoAdPlayFailed(
                error: AdError,
                atAdInfo: ATAdInfo,
            ) {
                // A playback failure after show goes through onAdFailed, just as a load failure
                // from the auto-load listener does.
                callbacks.onAdFailed(error.toAdErrorInfo())
            }

            override fun onRewardedVideoAdPlayStart(atAdInfo: ATAdInfo) {
                callbacks.onAdClicked()
            }
        }
    }
}
