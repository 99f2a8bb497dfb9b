/*
 * Anime id and title, plus optional cover URL, episode number and episode title.
 */
package com.obnetor.xfdm.feature.play

data class ProgressMetadata(
    val animeId: Long,
    val animeTitle: String,
    val animeCoverUrl: String?,
    val episodeNumber: String?,
    val episodeTitle: String?
)
