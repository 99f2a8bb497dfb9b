/*
 * Draws one announcement banner per lazy-list index from a fixed list of HomeAnnouncement values.
 * Each banner gets the announcement's id, title and body.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obnetor.xfdm.feature.home.components.HomeAnnouncementBanner
import app.home.HomeAnnouncement

class RecommendedItemContent(
    private val items: List<HomeAnnouncement>,
    private val onDismiss: (String) -> Unit,
    private val onItemClick: (HomeAnnouncement) -> Unit,
) {
    @Composable
    fun LazyItemScope.drawItem(index: Int) {
        // index must lie within items, otherwise List indexing throws.
        val item = items[index]
        // onDismiss is handed over as is, while the click lambda captures item so onItemClick
        // receives the whole announcement.
        HomeAnnouncementBanner(
            item = item.id,
            title = item.title,
            message = item.body,
            onDismiss = onDismiss,
            onClick = { onItemClick(item) },
        )
    }
}
