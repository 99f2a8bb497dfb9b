/*
 * Renders one fixed-width episode card in a lazy list, looking the episode up by index and marking
 * it selected or watched.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import anime.detail.AnimeEpisode

@Composable
fun LazyItemScope.AnimeChipItem(
    episodes: List<AnimeEpisode>,
    selectedEpisodeId: Long?,
    selectedIds: Set<Long>,
    onEpisodeClick: (AnimeEpisode) -> Unit,
    index: Int,
) {
    val episode = episodes[index]
    EpisodeCard(
        episode = episode,
        selected = selectedEpisodeId?.let { it == episode.episodeId } == true,
        watched = selectedIds.contains(episode.episodeId),
        onClick = { onEpisodeClick(episode) },
        modifier = Modifier.width(156.dp),
    )
}
