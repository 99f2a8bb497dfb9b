// Stand-in for the AnyThink ad SDK's interstitial auto-load callback (see com/anythink/core/api/ATSDK.kt).
package com.anythink.interstitial.api

import com.anythink.core.api.AdError

interface ATInterstitialAutoLoadListener {
    fun onInterstitialAutoLoaded(placementId: String)

    fun onInterstitialAutoLoadFail(placementId: String, adError: AdError)
}
