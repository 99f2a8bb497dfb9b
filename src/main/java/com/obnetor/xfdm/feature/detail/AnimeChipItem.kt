package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import anime.detail.AnimeEpisode

class AnimeChipItem(
    private val episodes: List<AnimeEpisode>,
    private val selectedEpisodeId: Long?,
    private val selectedIds: Set<Long>,
    private val onEpisodeClick: (AnimeEpisode) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episode = episodes[index]
        renderEpisodeChip(
            episode = episode,
            selected = selectedEpisodeId?.let { it == episode.episodeId } == true,
            watched = selectedIds.contains(episode.episodeId),
            onClick = { onEpisodeClick(episode) },
            modifier = Modifier.width(156.dp),
        )
    }
}
