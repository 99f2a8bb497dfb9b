// Stand-in for the AnyThink ad SDK's rewarded video show callbacks (see com/anythink/core/api/ATSDK.kt).
package com.anythink.rewardvideo.api

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

abstract class ATRewardVideoAutoEventListener {
    abstract fun onReward(atAdInfo: ATAdInfo)

    abstract fun onRewardedVideoAdClosed(atAdInfo: ATAdInfo)

    abstract fun onRewardedVideoAdPlayClicked(atAdInfo: ATAdInfo)

    abstract fun onRewardedVideoAdPlayEnd(atAdInfo: ATAdInfo)

    abstract fun onRewardedVideoAdPlayFailed(error: AdError, atAdInfo: ATAdInfo)

    abstract fun onRewardedVideoAdPlayStart(atAdInfo: ATAdInfo)
}
