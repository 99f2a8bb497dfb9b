package com.obnetor.xfdm.feature.play

import anime.detail.AnimeEpisode

/**
 * The episodes of one kind (main, OVA, SP, movie ...) with the kind's key and title.
 */
data class EpisodeKindGroup(
    val key: String,
    val title: String,
    val items: List<AnimeEpisode>,
)
