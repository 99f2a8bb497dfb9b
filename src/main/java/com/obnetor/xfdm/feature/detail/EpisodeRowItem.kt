/*
 * Draws the episode row at the given index as a grid row inside section padding, taking the
 * selected episode from the payload's playback target and watched state from its watched ids.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import theme.SpacingTokens

@Composable
fun LazyItemScope.EpisodeRowItem(
    episodes: List<List<AnimeEpisode>>,
    modifier: Modifier,
    payload: AnimeDetailPayload,
    onEpisodeClick: (AnimeEpisode) -> Unit,
    index: Int,
) {
    // The outer list holds rows, so the index picks one row, and all of that row's episodes go to
    // the grid.
    val row = episodes[index]
    // The first row uses its own spacing, all later rows share another.
    DetailSectionPadding(
        if (index == 0) SpacingTokens.Companion.firstRow() else SpacingTokens.Companion.otherRows(),
        modifier
    ) {
        EpisodeGridRow(
            episodes = row,
            selectedEpisodeId = payload.playbackTarget?.episodeId,
            watchedEpisodeIds = payload.watchedEpisodeIds,
            onSelectEpisode = onEpisodeClick,
        )
    }
}
