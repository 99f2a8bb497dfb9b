/*
 * Renders one continue-watching card per lazy-list index. It turns a WatchHistoryEntry into a card
 * whose image, label, progress and click target come from the entry and from HomeScreen's p0 and
 * q0.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.XfdmContinueCard
import history.WatchHistoryEntry
import history.formatEpisodeLabel

class ContinueWatchingItemContent(
    private val items: List<WatchHistoryEntry>,
    private val onClick: (PlaybackTarget) -> Unit,
) {
    @Composable
    fun LazyItemScope.drawItem(index: Int) {
        // index must lie within items, otherwise List indexing throws.
        val item = items[index]
        // The image falls back to coverUrl when thumbnailUrl is null. p0 runs twice, once for the
        // label and once for progress. For example, 0.456f times 100 is 45.6, and toInt truncates
        // it to 45, giving the suffix " · 45%".
        XfdmContinueCard(
            title = item.title,
            imageUrl = item.thumbnailUrl ?: item.coverUrl,
            episodeLabel = formatEpisodeLabel(item) + " \u00b7 " + (p0(item) * 100).toInt() + "%",
            progress = p0(item),
            onClick = { onClick(q0(item)) },
            modifier = Modifier.testTag("home_continue_watching_card_" + item.animeId),
        )
    }
}
