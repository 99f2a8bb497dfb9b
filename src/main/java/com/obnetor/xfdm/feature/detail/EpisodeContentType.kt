/*
 * Gives every in-range episode row one shared content type; an out-of-range index throws.
 */
package com.obnetor.xfdm.feature.detail

import anime.detail.AnimeEpisode

class EpisodeContentType(
    private val episodes: List<List<AnimeEpisode>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val row = episodes[index]
        return "episode-row"
    }
}
