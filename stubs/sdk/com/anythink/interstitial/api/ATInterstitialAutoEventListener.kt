// Stand-in for the AnyThink ad SDK's interstitial show callbacks (see com/anythink/core/api/ATSDK.kt).
package com.anythink.interstitial.api

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

abstract class ATInterstitialAutoEventListener {
    abstract fun onInterstitialAdClicked(atAdInfo: ATAdInfo)

    abstract fun onInterstitialAdClose(atAdInfo: ATAdInfo)

    abstract fun onInterstitialAdShow(atAdInfo: ATAdInfo)

    abstract fun onInterstitialAdVideoEnd(atAdInfo: ATAdInfo)

    abstract fun onInterstitialAdVideoError(adError: AdError)

    abstract fun onInterstitialAdVideoStart(atAdInfo: ATAdInfo)
}
