/*
 * Pairs the episode to play next with the seconds left on its countdown.
 */
package com.obnetor.xfdm.feature.play

import anime.detail.AnimeEpisode

internal data class NextEpisodeOverlay(
    val episode: AnimeEpisode,
    val countdownSeconds: Int,
)
