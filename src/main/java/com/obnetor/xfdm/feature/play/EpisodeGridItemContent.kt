/*
 * Renders one episode chip in a lazy grid, picked by index from episodes, which must be in range.
 * It is marked selected when its id equals state.episodeId, and played when its id is in
 * playedIds.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import anime.detail.AnimeEpisode

/** 剧集网格中的单个条目。 */
private class EpisodeGridItemContent(
    private val episodes: List<AnimeEpisode>,
    private val state: PlayUiState,
    private val playedIds: Set<Long>,
    private val onSelect: (AnimeEpisode) -> Unit,
) {
  @Composable
  fun Content(scope: LazyGridItemScope, index: Int) {val episode = episodes[index]
    val isCurrent = episode.episodeId == state.episodeId
    val isPlayed = episode.episodeId in playedIds
    // Keyed on onSelect and episode, so a new click action is built only when either one changes.
    val onClick = remember(onSelect, episode) { EpisodeSelectAction(onSelect, episode) }
    EpisodeGridChip(episode = episode, selected = isCurrent, played = isPlayed,
                    onClick = onClick)
  }
}
