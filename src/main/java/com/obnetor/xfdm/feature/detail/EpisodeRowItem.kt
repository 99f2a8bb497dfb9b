package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import theme.SpacingTokens

class EpisodeRowItem(
    private val episodes: List<List<AnimeEpisode>>,
    private val modifier: Modifier,
    private val payload: AnimeDetailPayload,
    private val onEpisodeClick: (AnimeEpisode) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // One lazy item per episode row; index must be within episodes or the lookup throws.
        val row = episodes[index]
        // The first row uses its own spacing, all later rows share another.
        renderRowSection(
            if (index == 0) SpacingTokens.Companion.firstRow() else SpacingTokens.Companion.otherRows(),
            modifier
        ) {
            // With no playback target in the payload, the selected id passed down is null. Watched
            // ids come from the payload unchanged.
            renderSelectionList(
                episodes = row,
                selectedEpisodeId = this@EpisodeRowItem.payload.playbackTarget?.episodeId,
                watchedEpisodeIds = this@EpisodeRowItem.payload.watchedEpisodeIds,
                onEpisodeClick = onEpisodeClick,
            )
        }
    }
}
