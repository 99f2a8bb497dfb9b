// Stand-in for the AnyThink (TopOn/Taku) ad SDK, served by no registry here: an ad service is not rebuilt.
// It "loads" a plain placeholder ad for each auto-load placement and "shows" it as a full-screen card,
// calling the listeners as the SDK does. It grants nothing: a reward only reaches the app's own code,
// whose checks (and the server's) still decide.
package com.anythink.interstitial.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.core.api.PlaceholderAds

interface ATInterstitialAutoLoadListener {
    fun onInterstitialAutoLoaded(placementId: String)
    fun onInterstitialAutoLoadFail(placementId: String, adError: AdError)
}

abstract class ATInterstitialAutoEventListener {
    abstract fun onInterstitialAdClicked(atAdInfo: ATAdInfo)
    abstract fun onInterstitialAdClose(atAdInfo: ATAdInfo)
    abstract fun onInterstitialAdShow(atAdInfo: ATAdInfo)
    abstract fun onInterstitialAdVideoEnd(atAdInfo: ATAdInfo)
    abstract fun onInterstitialAdVideoError(adError: AdError)
    abstract fun onInterstitialAdVideoStart(atAdInfo: ATAdInfo)
}

/** Auto-loaded interstitials: each placement is kept filled, and refilled after every show. */
object ATInterstitialAutoAd {
    private var loadListener: ATInterstitialAutoLoadListener? = null

    fun init(context: Context, placementIds: Array<String>, listener: ATInterstitialAutoLoadListener) {
        loadListener = listener
        placementIds.forEach(::fill)
    }

    fun isAdReady(placementId: String): Boolean = PlaceholderAds.isReady(placementId)

    fun show(activity: Activity, placementId: String, listener: ATInterstitialAutoEventListener) {
        val shown = PlaceholderAds.show(
            activity, placementId, title = "广告", actionLabel = "关闭",
            onShown = { listener.onInterstitialAdShow(it); listener.onInterstitialAdVideoStart(it) },
            onAction = { listener.onInterstitialAdVideoEnd(it) },
            onClosed = { listener.onInterstitialAdClose(it); fill(placementId) },
        )
        if (shown == null) listener.onInterstitialAdVideoError(AdError(PlaceholderAds.NO_FILL, "no ad loaded for $placementId"))
    }

    private fun fill(placementId: String) {
        val listener = loadListener ?: return
        PlaceholderAds.fill(placementId, listener::onInterstitialAutoLoaded, listener::onInterstitialAutoLoadFail)
    }
}
