/*
 * Turns an ad presentation result into a user-facing Chinese status message, or null when there is
 * nothing to say.
 */
package com.obnetor.xfdm.feature.play

import dravovex.AdPresentationResult

internal fun AdPresentationResult.toStatusText(): String? =
    when (this) {
        is AdPresentationResult.PresentationRewarded -> "已获得 12 小时免广告"
        AdPresentationResult.PresentationInventoryUnavailable -> "暂时没有可观看的广告"
        AdPresentationResult.PresentationActivityUnavailable -> "当前页面暂时无法展示广告"
        AdPresentationResult.PresentationAlreadyShowing -> "广告正在展示中"
        AdPresentationResult.PresentationTimedOut -> "广告加载超时，请稍后再试"
        // Rejected and closed-without-reward both tell the user to watch the whole ad.
        AdPresentationResult.PresentationRewardRejected,
        AdPresentationResult.PresentationClosedWithoutReward -> "完整观看后才能获得免广告"
        is AdPresentationResult.PresentationBlocked -> "当前暂时无法展示广告"
        is AdPresentationResult.PresentationIneligible -> null
        is AdPresentationResult.PresentationFailed -> ""
    }
