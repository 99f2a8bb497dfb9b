// Stand-in for the AnyThink (TopOn/Taku) ad SDK, served by no registry here: an ad service is not rebuilt.
// It "loads" a plain placeholder ad for each auto-load placement and "shows" it as a full-screen card,
// calling the listeners as the SDK does. It grants nothing: a reward only reaches the app's own code,
// whose checks (and the server's) still decide.
package com.anythink.rewardvideo.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.core.api.PlaceholderAds

interface ATRewardVideoAutoLoadListener {
    fun onRewardVideoAutoLoaded(placementId: String)
    fun onRewardVideoAutoLoadFail(placementId: String, adError: AdError)
}

abstract class ATRewardVideoAutoEventListener {
    abstract fun onReward(atAdInfo: ATAdInfo)
    abstract fun onRewardedVideoAdClosed(atAdInfo: ATAdInfo)
    abstract fun onRewardedVideoAdPlayClicked(atAdInfo: ATAdInfo)
    abstract fun onRewardedVideoAdPlayEnd(atAdInfo: ATAdInfo)
    abstract fun onRewardedVideoAdPlayFailed(error: AdError, atAdInfo: ATAdInfo)
    abstract fun onRewardedVideoAdPlayStart(atAdInfo: ATAdInfo)
}

/**
 * Auto-loaded rewarded videos. The reward is reported only when the viewer presses "watched to the end";
 * closing the card any other way gives none, as with a video that is not watched through.
 */
object ATRewardVideoAutoAd {
    private var loadListener: ATRewardVideoAutoLoadListener? = null

    fun init(context: Context, placementIds: Array<String>, listener: ATRewardVideoAutoLoadListener) {
        loadListener = listener
        placementIds.forEach(::fill)
    }

    fun isAdReady(placementId: String): Boolean = PlaceholderAds.isReady(placementId)

    fun show(activity: Activity, placementId: String, listener: ATRewardVideoAutoEventListener) {
        val shown = PlaceholderAds.show(
            activity, placementId, title = "激励视频广告", actionLabel = "已看完",
            onShown = listener::onRewardedVideoAdPlayStart,
            onAction = { listener.onRewardedVideoAdPlayEnd(it); listener.onReward(it) },
            onClosed = { listener.onRewardedVideoAdClosed(it); fill(placementId) },
        )
        if (shown == null) {
            listener.onRewardedVideoAdPlayFailed(AdError(PlaceholderAds.NO_FILL, "no ad loaded for $placementId"), ATAdInfo(placementId, ""))
        }
    }

    private fun fill(placementId: String) {
        val listener = loadListener ?: return
        PlaceholderAds.fill(placementId, listener::onRewardVideoAutoLoaded, listener::onRewardVideoAutoLoadFail)
    }
}
