/*
 * Keeps the anime list and the selection callback so a lazy grid can draw any cell by index as a
 * poster card.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import discover.DiscoverAnime

/**
 * 渲染动漫海报网格中指定索引的一项，点击时回传该动漫的 id。
 */
class AnimeGridItemRenderer(
    private val animes: List<DiscoverAnime>,
    private val onAnimeSelected: (Long) -> Unit,
) {
    @Composable
    fun renderGridItem(scope: LazyGridItemScope, index: Int) {
        // The index must lie within animes, or the list lookup throws.
        val anime = animes[index]
        // The test tag carries the id, so id 42 gives "discover-anime-42" and UI tests can find
        // one card.
        DiscoverPosterCard(
            anime = anime,
            onClick = { onAnimeSelected(anime.id) },
            modifier = Modifier.testTag("discover-anime-${anime.id}"),
        )
    }
}
