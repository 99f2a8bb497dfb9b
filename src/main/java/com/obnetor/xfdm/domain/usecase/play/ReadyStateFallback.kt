/*
 * Builds a one-time fallback Ready result from the first startup alternate after a direct-URL
 * start fails.
 */
package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.model.play.PlaybackStartupFailureKind
import app.brasanex.StreamResult

/** 按真实播放反馈决定是否切到默认线。只有直接 URL 策略会触发，避免重复切换。 */
class ReadyStateFallback {
    fun fallbackFor(current: StreamResult.Ready, failureKind: PlaybackStartupFailureKind, alreadyFallback: Boolean): StreamResult.Ready? {
        // Returns null after a previous fallback, for kind Other, for HLS, or with an offline
        // plan.
        if (alreadyFallback || failureKind == PlaybackStartupFailureKind.Other || current.hlsUrl != null || current.offlinePlaybackPlan != null) return null
        val next = current.startupAlternates.firstOrNull() ?: return null
        // Emptying the alternates leaves nothing for any later fallback.
        return current.copy(urls = listOf(next.playUrl), cacheContext = next.cacheContext, startupAlternates = emptyList())
    }
}
