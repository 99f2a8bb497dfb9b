/*
 * Switches a ready stream result to the playback source whose URL matches a target, returning a
 * copy rebuilt around that source.
 */
package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.StreamResult

class RemoveQueueItemUseCase {

    /**
     * 切换到目标播放源；目标不存在或已是当前源时返回 null
     */
    operator fun invoke(
        current: StreamResult.Ready,
        targetUrl: String
    ): StreamResult.Ready? {
        val target = current.playbackSources.firstOrNull { it.playUrl.url == targetUrl } ?: return null
        val currentUrl = current.urls.firstOrNull()

        if (target.playUrl.url == currentUrl?.url) {
            return null
        }

        // With sources A, B and C and target B, urls becomes [B] and startupAlternates becomes [A,
        // C].
        return current.copy(
            urls = listOf(target.playUrl),
            cacheContext = target.cacheContext,
            startupAlternates = current.playbackSources.filterNot { it.playUrl.url == targetUrl }
        )
    }
}
