/*
 * Renders one episode as a fixed-height chip in the episode panel. The title comes from
 * formatEpisodeLabel with the numbered flag. The chip is marked selected when its id matches
 * state.episodeId and played when its id is in playedIds. A click calls onSelect with that
 * episode. The index must be a valid position in episodes.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import anime.detail.AnimeEpisode

/** 剧集面板中的单个条目。 */
private class EpisodePanelItemContent(
    private val episodes: List<AnimeEpisode>,
    private val numbered: Boolean,
    private val state: PlayUiState,
    private val playedIds: Set<Long>,
    private val onSelect: (AnimeEpisode) -> Unit,
) {
  @Composable
  fun Content(scope: LazyGridItemScope, index: Int) {val episode = episodes[index]
    // The numbered flag is passed through, so every item in one panel uses the same label style.
    val formattedEpisode = episode.formatEpisodeLabel(numbered)
    val isCurrent = episode.episodeId == state.episodeId
    val isPlayed = episode.episodeId in playedIds
    // Recreated only when onSelect or episode changes, keeping the click action the same across
    // recompositions.
    val onClick = remember(onSelect, episode) { EpisodeTitleSelectAction(onSelect, episode) }
    // The test tag contains the episode id, for example play-episode-panel-42, so each chip can be
    // found in tests.
    MediaEpisodeChip(title = formattedEpisode,
                     selected = isCurrent,
                     played = isPlayed,
                     onClick = onClick,
                     modifier = Modifier.height(44.dp)
                                        .testTag("play-episode-panel-${episode.episodeId}"))
  }
}
