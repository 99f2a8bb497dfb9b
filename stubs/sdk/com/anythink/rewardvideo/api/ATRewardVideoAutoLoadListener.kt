// Stand-in for the AnyThink ad SDK's rewarded video auto-load callback (see com/anythink/core/api/ATSDK.kt).
package com.anythink.rewardvideo.api

import com.anythink.core.api.AdError

interface ATRewardVideoAutoLoadListener {
    fun onRewardVideoAutoLoaded(placementId: String)

    fun onRewardVideoAutoLoadFail(placementId: String, adError: AdError)
}
