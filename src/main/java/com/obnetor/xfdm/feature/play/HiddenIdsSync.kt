/*
 * Keeps the controller's hidden danmaku ids in step with two local filter flows, and removes
 * hidden items from the danmaku already on display.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

internal suspend fun syncHiddenIds(controller: PlayDanmakuController) {
        // Combine emits again whenever either flow emits, once both have emitted; the union is a
        // set, so an id from both sources appears once.
        controller.danmakuLocalFilter.observeFavoriteIds().combine(controller.danmakuLocalFilter.observeFavorites()) { comments, hidden -> comments.toSet() + hidden }
            .collect { hiddenIds ->
                controller.setHiddenDanmakuIds(hiddenIds)
                // Filtering the display list here removes hidden items that are already showing.
                controller.uiState.update { current ->
                    current.copy(danmaku = current.danmaku.copy(display = current.danmaku.display.filterNot { it.id in hiddenIds }))
                }
            }
    }
