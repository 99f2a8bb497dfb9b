/*
 * Binds onSelect to one episode as a no-argument action used when the title is clicked.
 */
package com.obnetor.xfdm.feature.play

import anime.detail.AnimeEpisode

/** 点击剧集标题时以该剧集调用 [onSelect]。 */
internal class EpisodeTitleSelectAction(
    private val onSelect: (AnimeEpisode) -> Unit,
    private val episode: AnimeEpisode,
) : () -> Unit {
    override fun invoke() {onSelect(episode)
    }
}
