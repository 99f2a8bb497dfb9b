// Stand-in for the AnyThink ad SDK's interstitial auto ad (see com/anythink/core/api/ATSDK.kt).
package com.anythink.interstitial.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.AutoAdPlacements

object ATInterstitialAutoAd {
    private val placements = AutoAdPlacements()

    fun init(context: Context, placementIds: Array<String>, listener: ATInterstitialAutoLoadListener) {
        placements.init(placementIds, listener::onInterstitialAutoLoaded, listener::onInterstitialAutoLoadFail)
    }

    fun isAdReady(placementId: String): Boolean = placements.isAdReady(placementId)

    fun show(activity: Activity, placementId: String, listener: ATInterstitialAutoEventListener) {
        placements.show(placementId, { info ->
            listener.onInterstitialAdShow(info)
            listener.onInterstitialAdVideoStart(info)
            listener.onInterstitialAdVideoEnd(info)
            listener.onInterstitialAdClose(info)
        }, listener::onInterstitialAdVideoError)
    }
}
