/*
 * Says where playback starts: the anime, the episode, an optional source and an offset in
 * milliseconds.
 */
package com.obnetor.xfdm.feature.home

data class HomePlaybackTarget(
    val animeId: Long,
    val episodeId: Long,
    val sourceCode: String?,
    val positionMs: Long,
)
