/*
 * Suspends while jumping the list to index 0 whenever leadAnimeId is non-null; a null id returns
 * immediately.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToLeadItem(leadAnimeId: Long?, listState: LazyListState) {
    if (leadAnimeId == null) return
    listState.scrollToItem(index = 0)
}
