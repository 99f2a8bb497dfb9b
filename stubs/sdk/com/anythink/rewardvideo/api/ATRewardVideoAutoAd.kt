// Stand-in for the AnyThink ad SDK's rewarded video auto ad (see com/anythink/core/api/ATSDK.kt). A shown video
// plays to its end, so the reward is always given before the close.
package com.anythink.rewardvideo.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AutoAdPlacements

object ATRewardVideoAutoAd {
    private val placements = AutoAdPlacements()

    fun init(context: Context, placementIds: Array<String>, listener: ATRewardVideoAutoLoadListener) {
        placements.init(placementIds, listener::onRewardVideoAutoLoaded, listener::onRewardVideoAutoLoadFail)
    }

    fun isAdReady(placementId: String): Boolean = placements.isAdReady(placementId)

    fun show(activity: Activity, placementId: String, listener: ATRewardVideoAutoEventListener) {
        placements.show(placementId, { info ->
            listener.onRewardedVideoAdPlayStart(info)
            listener.onRewardedVideoAdPlayEnd(info)
            listener.onReward(info)
            listener.onRewardedVideoAdClosed(info)
        }, { error -> listener.onRewardedVideoAdPlayFailed(error, ATAdInfo(null)) })
    }
}
