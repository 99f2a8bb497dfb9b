/*
 * Passes the picked AnimeEpisode unchanged to selectEpisode on the held view model.
 */
package com.obnetor.xfdm.feature.play

import anime.detail.AnimeEpisode

class EpisodeSelector(
    private val viewModel: PlayViewModel
) : (AnimeEpisode) -> Unit {
    override fun invoke(episode: AnimeEpisode) = viewModel.selectEpisode(episode)
}
