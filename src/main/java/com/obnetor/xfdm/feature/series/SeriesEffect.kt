/*
 * One-shot series screen events: play an anime at a target, or show a text.
 */
package com.obnetor.xfdm.feature.series

import anime.detail.AnimePlaybackTarget

sealed interface SeriesEffect {
    data class Play(
        val animeId: Long,
        val target: AnimePlaybackTarget
    ) : SeriesEffect

    data class Message(val text: String) : SeriesEffect
}
